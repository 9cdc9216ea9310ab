/*
 * Converts a Retrofit response body by reading it once as text and checking its code field against
 * "200" through BaseResponse2. Only then does it parse the same text with the supplied
 * TypeAdapter.
 */
package com.pellelix.http

import com.pellelix.utils.StringUtils
import com.google.gson.Gson
import com.google.gson.TypeAdapter
import okhttp3.ResponseBody
import retrofit2.Converter

class MyGsonResponseBodyConverter<T> internal constructor(private val gson: Gson,
                                                          private val adapter: TypeAdapter<T>
) :
    Converter<ResponseBody, T> {

    override fun convert( value: ResponseBody): T {

        // string() consumes the body, so the text is kept here and parsed twice.
        val response = value.string()
        val baseResponse = gson.fromJson(response, BaseResponse2::class.java)
        if(!StringUtils.equals(baseResponse.code ,"200")){
            value.close()
            throw CommitException(baseResponse.code,baseResponse.description)
        }

        try{
            return adapter.fromJson(response)
        }catch (e:Exception){
            // The raw text travels with the exception, and the finally block closes the body on
            // both paths.
            throw  JsonParseException().setJson(response)
        }finally {
            value.close()
        }

    }

}
