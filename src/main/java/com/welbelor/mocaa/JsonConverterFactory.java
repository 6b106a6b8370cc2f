/*
 * Lets Retrofit carry String bodies untouched: a String reply body is read whole into text, and a
 * String parameter becomes a JSON-typed request body.
 */
package com.welbelor.mocaa;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Retrofit converter for String bodies, passed through as they are in both directions: callers
 * send text they already encrypted, and parse or decrypt the text they get back.
 */
class JsonConverterFactory extends Converter.Factory {
    /**
     * Every request body gets this JSON UTF-8 media type, whatever the String holds.
     */
    private static final MediaType MEDIA_TYPE_JSON = MediaType.get("application/json; charset=UTF-8");

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // Returning null for any other type tells Retrofit to try the next factory, so only String
        // bodies pass through here.
        if (type != String.class) {
            return null;
        }
        return (Converter<ResponseBody, String>) ResponseBody::string;
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
            Annotation[] methodAnnotations, Retrofit retrofit) {
        if (type != String.class) {
            return null;
        }
        return (Converter<String, RequestBody>) value -> RequestBody.create(MEDIA_TYPE_JSON, value);
    }
}
