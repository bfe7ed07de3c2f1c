/*
 * Retrofit calls toBody for each request and fromBody for each reply, and every call uses the
 * install id, Gson and app secret fixed in the constructor. Requests are wrapped and encrypted,
 * while replies are parsed as plain JSON.
 */
package com.selsaren.library.api;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.selsaren.library.Const;
import com.selsaren.library.util.AESCrypt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

/**
 * Writes each request as {"PinchID": install id, "Data": the body's JSON encrypted with the app
 * secret}, and reads the JSON replies with Gson; an empty reply is read as null.
 */
public class PinchApiConverter implements Converter {

    private final String pinchId;
    private final Gson gson;
    private final String appSecret;

    public PinchApiConverter(String pinchId, Gson gson, String appSecret) {
        this.pinchId = pinchId;
        this.gson = gson;
        this.appSecret = appSecret;
    }

    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {
        try (InputStream in = body.in()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads 4096 bytes at a time until read returns -1; a 10,000-byte reply takes three
            // reads, of 4096, 4096 and 1808 bytes.
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            String json = bytes.toString("UTF-8");
            // A blank reply gives null, which ApiTask.success routes to onSuccess(Response).
            return json.trim().isEmpty() ? null : gson.fromJson(json, type);
        } catch (IOException | JsonParseException e) {
            // Read errors and JSON errors both reach Retrofit as a ConversionException.
            throw new ConversionException(e);
        }
    }

    @Override
    public TypedOutput toBody(Object object) {
        JsonObject request = new JsonObject();
        request.addProperty("PinchID", pinchId);
        // Only the body is encrypted, with Const.AES_INITIAL_VECTOR as IV, so PinchID stays
        // readable in the envelope.
        request.addProperty("Data", AESCrypt.encode(appSecret, gson.toJson(object), Const.AES_INITIAL_VECTOR));
        return new TypedByteArray("application/json; charset=UTF-8", gson.toJson(request).getBytes(StandardCharsets.UTF_8));
    }
}
