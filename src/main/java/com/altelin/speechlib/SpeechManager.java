/*
 * Wraps the speech SDK in a lazily created singleton that offers text-to-speech playback, speech
 * recognition (plain or through a dialog) and wake-word listening. init starts a chain of
 * asynchronous callbacks. The synthesizer's init listener configures it and creates the
 * recognizer. The recognizer's listener configures it, creates and configures the wakeuper, marks
 * the manager ready and fires any waiting InitCallback. Callers should wait for isInit's callback
 * before using asr or listenWake, since mIat and mIvw stay null until that chain reaches them. The
 * nested abstract listeners log SDK events and reduce results to plain strings for subclasses.
 */
package com.altelin.speechlib;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.SynthesizerListener;
import com.iflytek.cloud.VoiceWakeuper;
import com.iflytek.cloud.WakeuperListener;
import com.iflytek.cloud.WakeuperResult;
import com.iflytek.cloud.msc.util.log.DebugLog;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SpeechManager {
    private static final String TAG = "SpeechManager";
    /**
     * Voice name passed into the TTS parameters; it is read only when the synthesizer init
     * callback applies them, so set it before calling init for it to take effect.
     */
    public static String voicerXtts = "xiaoyan";
    private static final boolean DEBUG = true;

    /**
     * Set true only in the recognizer init callback; it makes repeated init calls return early and
     * decides whether isInit runs its callback now or stores it.
     */
    private boolean isInit;
    private Application mApplication;
    // 语音合成对象
    private SpeechSynthesizer mTts;
    // 语音识别对象
    private SpeechRecognizer mIat;
    // 语音唤醒对象
    private VoiceWakeuper mIvw;
    private InitCallback mInitCallback;
    private RecognizerDialog mIatDialog;
    // 引擎类型
    private String mEngineType = SpeechConstant.TYPE_CLOUD;
    /**
     * Gates the continuous recognition loop: AsrResultListener restarts listening after a final
     * result only while this is true.
     */
    private boolean isListening;
    private boolean isDebug = DEBUG;
    /**
     * Queue consumed by the one-argument playText: each completed utterance removes and plays the
     * head entry, so entries play in insertion order.
     */
    private List<String> soundTexts = new ArrayList<>();

    private SpeechManager() {
    }

    public static SpeechManager getInstance() {
        // The holder class is loaded on the first call, so the instance is built lazily and the
        // JVM makes that construction thread-safe.
        return Holder.ourInstance;
    }

    public void init(Application application) {
        // A call after initialization has finished returns here, but a call made while the
        // callback chain is still running passes this check.
        if (isInit) {
            return;
        }
        this.mApplication = application;
        DebugLog.setShowLog(false);
        SpeechManager.log(TAG, "开始初始化语音sdk");
        SpeechUtility.createUtility(application, "appid=YOUR_APP_ID,force_login=true,engine_mode=msc");
        isDebug = false;
        SpeechManager.log(TAG, "开始初始化合成对象");
        // The synthesizer's init listener continues the chain, so nothing else is created here.
        mTts = SpeechSynthesizer.createSynthesizer(application, mTtsInitListener);
    }

    public void playText(String text) {
        playText(text, new TtsPlayListener() {
            @Override
            public void onCompleted(SpeechError speechError) {
                super.onCompleted(speechError);
                // Chains playback: when one utterance ends, the next queued text is played with a
                // fresh listener of the same kind, until the queue is empty.
                if (!soundTexts.isEmpty()) {
                    playText(soundTexts.remove(0));
                }
            }
        });
    }

    public void playText(String text, final TtsPlayListener playListener) {
        // Requires init to have created mTts; a failure code is only logged, not returned to the
        // caller.
        int code = mTts.startSpeaking(text, playListener);
        if (code != ErrorCode.SUCCESS) {
            SpeechManager.log(TAG, "语音合成失败,错误码: " + code + "," +
                    "请点击网址https://www.xfyun.cn/document/error-code查询解决方案");
        }
    }

    /**
     * 语音识别
     */
    public void asr(final AsrResultListener asrResultListener) {
        // Set before starting so that the listener's final-result handling keeps the loop going;
        // mIat exists only after the init chain has created it.
        isListening = true;
        //开始收音
        int code = mIat.startListening(asrResultListener);
        Logger.i("开始录音的code：" + code);
    }

    public boolean isListening() {
        return isListening;
    }

    public void setListening(boolean listening) {
        this.isListening = listening;
        // Clearing the flag also stops the recognizer, which ends the restart loop in
        // AsrResultListener.printResult.
        if (!listening) {
            mIat.stopListening();
        }
    }

    /**
     * 语音对话框
     */
    public void asr(Activity context, final AsrResultListener asrResultListener) {
        //创建识别对话框
        mIatDialog = new RecognizerDialog(context, mInitListener);
        // The same AsrResultListener serves as the dialog listener, so its final-result handling
        // still restarts mIat listening whenever isListening is true.
        mIatDialog.setListener(asrResultListener);
        mIatDialog.show();
    }

    /**
     * 监听唤醒词
     */
    public void listenWake(WakeuperResultListener wakeResultListener) {
        mIvw.startListening(wakeResultListener);
    }

    /**
     * 停止监听唤醒
     */
    public void stopListenWake() {
        mIvw.stopListening();
    }

    /**
     * 销毁
     */
    protected void onDestroy() {
        // 退出时释放连接
        if (null != mTts) {
            // Each engine is released only if its creation step in the init chain was reached;
            // synthesis is stopped and recognition cancelled before destroying them.
            mTts.stopSpeaking();
            mTts.destroy();
        }
        if (null != mIat) {
            mIat.cancel();
            mIat.destroy();
        }
        if (null != mIvw) {
            mIvw.destroy();
        }
    }

    public void setDebug(boolean debug) {
        this.isDebug = debug;
    }

    public static void log(String TAG, String content) {
        // Reads the singleton's flag, so output goes through Logger only while debug is enabled;
        // the TAG argument is not part of the logged message.
        if (SpeechManager.getInstance().isDebug) {
            Logger.i(content);
        }
    }

    //初始化后的回调
    public interface InitCallback {
        void onCompleted();
    }

    public void isInit(InitCallback initCallback) {
        // Runs the callback immediately once ready; otherwise only one pending callback is kept,
        // and a later call replaces an earlier one that has not fired yet.
        if (isInit) {
            initCallback.onCompleted();
        } else {
            this.mInitCallback = initCallback;
        }
    }

    /**
     * 初始化监听。语音合成
     */
    private InitListener mTtsInitListener = new InitListener() {
        @Override
        public void onInit(int code) {
            SpeechManager.log(TAG, "InitListener init() code = " + code);
            if (code != ErrorCode.SUCCESS) {
                SpeechManager.log(TAG, "初始化失败,错误码：" + code + ",请点击网址https://www.xfyun.cn/document/error-code查询解决方案");
            } else {
                // Without an application context nothing can be created, so the chain stops here.
                if (mApplication == null) {
                    return;
                }
                try {
                    // Builds a synthesizer with this same listener if none has been stored yet, so
                    // the parameters below always have a target.
                    if (mTts == null) {
                        mTts = SpeechSynthesizer.createSynthesizer(mApplication, mTtsInitListener);
                    }
                    SpeechParameterSetting.setTTsParam(mEngineType, mApplication, voicerXtts, mTts);
                    SpeechManager.log(TAG, "开始初始化SpeechRecognizer对象");
                    // Next link of the chain: the recognizer's init listener goes on to build and
                    // configure the wakeuper.
                    mIat = SpeechRecognizer.createRecognizer(mApplication, mInitListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * 初始化语音识别监听
     */
    private InitListener mInitListener = new InitListener() {

        @Override
        public void onInit(int code) {
            SpeechManager.log(TAG, "SpeechRecognizer init() code = " + code);
            if (code != ErrorCode.SUCCESS) {
                SpeechManager.log(TAG, "初始化失败，错误码：" + code + ",请点击网址https://www.xfyun.cn/document/error-code查询解决方案");
            } else {
                SpeechParameterSetting.setAsrParam(mEngineType, mApplication, mIat);
                SpeechManager.log(TAG, "开始初始化唤醒对象");
                // 初始化唤醒对象
                mIvw = VoiceWakeuper.createWakeuper(mApplication, mIvInitListener);
                SpeechManager.log(TAG, "开始初始化唤醒对象参数");
                // Marked ready before the wake parameters are written; wakeuper init failures are
                // only logged by mIvInitListener and do not clear this flag.
                isInit = true;
                //写参数
                SpeechParameterSetting.setWakeParam(mApplication, mIvw);
                if (mInitCallback != null) {
                    mInitCallback.onCompleted();
                    // Cleared after firing so that the pending callback runs at most once.
                    mInitCallback = null;
                }
            }
        }
    };


    /**
     * 初始化语音唤醒监听
     */
    private InitListener mIvInitListener = new InitListener() {
        @Override
        public void onInit(int code) {
            SpeechManager.log(TAG, "VoiceWakeuper init() code = " + code);
            if (code != ErrorCode.SUCCESS) {
                SpeechManager.log(TAG, "初始化失败，错误码：" + code + ",请点击网址https://www.xfyun.cn/document/error-code查询解决方案");
            }
        }
    };

    public abstract static class TtsPlayListener implements SynthesizerListener {

        @Override
        public void onSpeakBegin() {
            SpeechManager.log(TAG, "开始播放：" + System.currentTimeMillis());
        }

        @Override
        public void onSpeakPaused() {
            SpeechManager.log(TAG, "暂停播放");
        }

        @Override
        public void onSpeakResumed() {
            SpeechManager.log(TAG, "继续播放");
        }

        @Override
        public void onBufferProgress(int percent, int beginPos, int endPos,
                                     String info) {

        }

        @Override
        public void onSpeakProgress(int percent, int beginPos, int endPos) {
        }

        @Override
        public void onCompleted(SpeechError error) {
            Logger.i("onCompleted");
            if (error == null) {
                SpeechManager.log(TAG, "播放完成");
            } else if (error != null) {
                SpeechManager.log(TAG, error.getPlainDescription(true));
            }
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
            Logger.i("eventType:" + eventType + "arg1：" + arg1 + "arg2：" + arg2);
            if (20001 == eventType) {
                String sid = obj.getString("audio_url");
                SpeechManager.log(TAG, "session id =" + sid);
            }
        }
    }

    /**
     * 监听扬声器唤醒
     */
    public abstract static class WakeuperResultListener implements WakeuperListener {


        @Override
        public void onBeginOfSpeech() {
            //用户开始讲话
        }

        @Override
        public void onResult(WakeuperResult result) {
            SpeechManager.log(TAG, "WakeuperListener onResult");
            try {
                String text = result.getResultString();
                JSONObject object;
                // A malformed result string throws JSONException, which is printed, and the
                // subclass onResult is then not called.
                object = new JSONObject(text);
                // Builds a labelled multi-line summary of the fields sst, id, score, bos and eos;
                // optString gives an empty string for any missing field.
                StringBuffer buffer = new StringBuffer();
                buffer.append("【RAW】 " + text);
                buffer.append("\n");
                buffer.append("【操作类型】" + object.optString("sst"));
                buffer.append("\n");
                buffer.append("【唤醒词id】" + object.optString("id"));
                buffer.append("\n");
                buffer.append("【得分】" + object.optString("score"));
                buffer.append("\n");
                buffer.append("【前端点】" + object.optString("bos"));
                buffer.append("\n");
                buffer.append("【尾端点】" + object.optString("eos"));
                SpeechManager.log(TAG, "onResult:" + buffer.toString());
                onResult(buffer.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public abstract void onResult(String result);

        @Override
        public void onError(SpeechError error) {
            SpeechManager.log(TAG, "SpeechError:" + error.getPlainDescription(true));
        }

        @Override
        public void onEvent(int eventType, int isLast, int arg2, Bundle obj) {
            if (eventType == 21003) {
                // Logs the length of the audio bytes carried in the bundle's data entry.
                SpeechManager.log(TAG, "ivw audio length: " + obj.getByteArray("data").length);
            }
        }

        @Override
        public void onVolumeChanged(int volume) {
        }
    }


    /**
     * 监听语音转文字的回调
     */
    public abstract static class AsrResultListener implements RecognizerDialogListener, RecognizerListener {

        /**
         * Accumulates the partial recognition texts of one utterance; it is replaced when speech
         * begins.
         */
        private StringBuilder mResultText;

        public AsrResultListener() {
            mResultText = new StringBuilder();
        }

        @Override
        public void onVolumeChanged(int i, byte[] bytes) {
        }

        @Override
        public void onResult(RecognizerResult recognizerResult, boolean b) {
            printResult(recognizerResult, b);
        }

        @Override
        public void onError(SpeechError speechError) {
            SpeechManager.log(TAG, "AsrResult onError:" + speechError.getPlainDescription(true));
        }

        @Override
        public void onBeginOfSpeech() {
            SpeechManager.log(TAG, "AsrResult 开始说话");
            // A fresh builder drops text from the previous utterance, so each delivered result
            // covers one utterance.
            mResultText = new StringBuilder();
        }

        @Override
        public void onEndOfSpeech() {
            SpeechManager.log(TAG, "AsrResult 结束说话");
        }

        @Override
        public void onEvent(int eventType, int i1, int i2, Bundle bundle) {
            if (20001 == eventType) {
                String sid = bundle.getString("audio_url");
                SpeechManager.log(TAG, "AsrResult session id =" + sid);
            }
        }

        private void printResult(RecognizerResult result, boolean isLast) {
            String text = JsonParser.parseIatResult(result.getResultString());
            SpeechManager.log(TAG, "AsrResult 识别结果：" + text);
            mResultText.append(text);
            // Only the final piece delivers the joined text; for example, partials "hel" then "lo"
            // with isLast give "hello". Recognition then restarts with this same listener while
            // isListening holds.
            if (isLast && SpeechManager.getInstance().isListening()) {
                onResult(mResultText.toString());
                //继续监听
                SpeechManager.getInstance().asr(this);
            }
        }

        public abstract void onResult(String result);
    }

    private static class Holder {
        private static final SpeechManager ourInstance = new SpeechManager();
    }

}
