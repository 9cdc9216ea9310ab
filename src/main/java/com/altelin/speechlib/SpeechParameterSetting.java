/*
 * Fills the parameter tables of the iFlytek wake-up, synthesis and recognition engines before they
 * are used. Each public setter first clears the engine's parameters with a null "params" value,
 * then sets its own keys, so calling it again replaces earlier settings. Resource files are
 * resolved from the app's assets through ResourceUtil, and the engines are told to save audio as
 * WAV files under the "msc" folder of external storage.
 */
package com.altelin.speechlib;

import android.app.Application;
import android.os.Environment;

import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.VoiceWakeuper;
import com.iflytek.cloud.util.ResourceUtil;

// 参数设置
public class SpeechParameterSetting {
    // 唤醒设置
    public static void setWakeParam(Application iflySpeechUtil, VoiceWakeuper mIvw) {
        // 清空参数
        mIvw.setParameter("params", null);
        /**
         * 唤醒门限值，根据资源携带的唤醒词个数按照“id:门限;id:门限”的格式传入
         */
        mIvw.setParameter("ivw_threshold","0:1450");
        // 设置唤醒模式
        mIvw.setParameter("sst", "wakeup");

        mIvw.setParameter("keep_alive", "1");
        mIvw.setParameter("ivw_net_mode", "0");
        // 设置唤醒资源路径
        mIvw.setParameter("ivw_res_path", getWakeResource(iflySpeechUtil));
        // 设置唤醒录音保存路径
        mIvw.setParameter("ivw_audio_path", Environment.getExternalStorageDirectory().getPath()+"/msc/ivw.wav");
        mIvw.setParameter("audio_format", "wav");

    }

    // 获取唤醒词所在路径
    private static String getWakeResource(Application iflySpeechUtil){
        // Resolves one wake resource file from the "ivw" asset folder. The string literal forms
        // the file name as written.
        return ResourceUtil.generateResourcePath(iflySpeechUtil, ResourceUtil.RESOURCE_TYPE.assets, "ivw/"+"5f8127d7"+".jet");
    }


    /**
     * The engine type is matched exactly: "cloud" and "local" take their own branches, and any
     * other value, including "purextts", falls to the offline branch. A null type throws
     * NullPointerException from equals.
     */
    public static void setTTsParam(String mEngineType, Application iflySpeechUtil, String voicer, SpeechSynthesizer mTts){
        // 清空参数
        mTts.setParameter("params", null);
        // 根据合成引擎设置相应参数
        if(mEngineType.equals("cloud")) {
            mTts.setParameter("engine_type", "cloud");
            // 设置在线合成发音人
            mTts.setParameter("voice_name", voicer);
        }else if(mEngineType.equals("local")){ //本地合成
            // The resource path is built with "local", so it points into the "tts" asset folder.
            mTts.setParameter("engine_type", "local");
            //设置合成本地资源路径
            mTts.setParameter("tts_res_path", getTTsResourcePath(mEngineType,iflySpeechUtil, voicer));
            //设置本地合成发音人
            mTts.setParameter("voice_name", voicer);
        }else{//离线合成
            // The engine type is fixed here, but the resource folder depends on the passed string.
            // Only "purextts" selects "xtts"; any other unmatched value still resolves under
            // "tts".
            mTts.setParameter( "engine_type","purextts" );
            mTts.setParameter( "tts_res_path",getTTsResourcePath(mEngineType,iflySpeechUtil, voicer));
            //设置离线合成发音人
            mTts.setParameter( "voice_name",voicer );
        }
        // 设置合成语速
        mTts.setParameter("speed", "50");
        // 设置合成音调
        mTts.setParameter("pitch", "50");
        // 设置合成音量
        mTts.setParameter("volume", "50");
        // 设置播放器音频流类型
        mTts.setParameter("stream_type", "3");
        // 设置播放合成音频打断音乐播放，控制焦点
        mTts.setParameter("request_audio_focus", "true");
        mTts.setParameter("audio_format", "wav");
        // The File returned for external storage is joined as text, which gives the same path that
        // getPath gives on the wake side.
        mTts.setParameter( "tts_audio_path", Environment.getExternalStorageDirectory()+"/msc/tts.wav" );
    }
    /**
     * 获取合成本地资源路径。
     */
    private static String getTTsResourcePath(String mEngineType,Application iflySpeechUtil, String voicer) {
        // Builds two asset paths joined by ";": common resources first, then the voice file. For
        // voicer "v1" and type "local", it gives the path of "tts/common.jet", then ";", then the
        // path of "tts/v1.jet".
        StringBuffer tempBuffer = new StringBuffer();
        // 合成通用资源
        String path = mEngineType.equals( "purextts" ) ? "xtts" : "tts";
        tempBuffer.append(ResourceUtil.generateResourcePath(iflySpeechUtil, ResourceUtil.RESOURCE_TYPE.assets, path+"/common.jet"));

        tempBuffer.append(";");

        // 发音人资源
        if(mEngineType.equals("purextts")){
            // Both branches build "<folder>/<voicer>.jet", so the result depends only on the
            // folder chosen above.
            tempBuffer.append(ResourceUtil.generateResourcePath(iflySpeechUtil, ResourceUtil.RESOURCE_TYPE.assets, path+"/"+voicer+".jet"));
        }else{
            tempBuffer.append(ResourceUtil.generateResourcePath(iflySpeechUtil, ResourceUtil.RESOURCE_TYPE.assets, path+"/"+voicer+".jet"));
        }
        return tempBuffer.toString();
    }

    // 语音识别参数设置
    public static void setAsrParam(String mEngineType, Application iflySpeechUtil, SpeechRecognizer mIat){
        //清空参数
        mIat.setParameter("params", null);

        //设置识别引擎
        mIat.setParameter("engine_type", mEngineType);

        //设置返回结果为json格式
        mIat.setParameter("result_type", "json");

        // Only "local" sets a resource path. Other engine types leave asr_res_path unset after the
        // reset above.
        if(mEngineType.equals("local")) {
            //设置本地识别资源
            mIat.setParameter("asr_res_path", getAsrResourcePath(iflySpeechUtil));
        }

        // 设置语音前端点:静音超时时间
        mIat.setParameter("vad_bos", "4000");
        // 设置语音后端点:后端点静音检测时间
        mIat.setParameter("vad_eos", "1000");
        // 设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
        mIat.setParameter("asr_ptt", "1");
        mIat.setParameter("audio_format", "wav");
        mIat.setParameter( "asr_audio_path", Environment.getExternalStorageDirectory()+"/msc/iat.wav" );
    }

    /**
     * Returns the common recognition resource and the "sms_16k" resource as one ";"-separated
     * string, which is the form asr_res_path takes here.
     */
    private static String getAsrResourcePath(Application iflySpeechUtil){
        StringBuffer tempBuffer = new StringBuffer();
        tempBuffer.append(ResourceUtil.generateResourcePath(iflySpeechUtil, ResourceUtil.RESOURCE_TYPE.assets, "iat/common.jet"));
        tempBuffer.append(";");
        tempBuffer.append(ResourceUtil.generateResourcePath(iflySpeechUtil, ResourceUtil.RESOURCE_TYPE.assets, "iat/sms_16k.jet"));
        return tempBuffer.toString();
    }

}
