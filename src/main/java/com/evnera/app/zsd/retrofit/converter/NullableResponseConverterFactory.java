/*
 * Wraps whichever response converter comes after it, so that a body with a declared length of zero
 * yields null instead of being parsed.
 */
package com.evnera.app.zsd.retrofit.converter;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * 响应体为空时返回null，否则交给下一个转换器
 */
public class NullableResponseConverterFactory extends Converter.Factory {
    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // Resolved once per requested type when Retrofit sets up the method; the lookup starts
        // after this factory, so the wrapper never finds itself.
        final Converter<ResponseBody, ?> delegate = retrofit.nextResponseBodyConverter(this, type, annotations);
        return new Converter<ResponseBody, Object>() {
            @Override
            public Object convert(ResponseBody value) throws IOException {
                // contentLength is -1 when the length is unknown, e.g. for chunked responses, so
                // such bodies still go to the delegate even if they are empty.
                if (value.contentLength() == 0) {
                    return null;
                }
                return delegate.convert(value);
            }
        };
    }
}
