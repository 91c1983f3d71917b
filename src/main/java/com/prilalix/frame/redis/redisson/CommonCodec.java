/*
 * Converts values to and from bytes for both Spring Data Redis and Redisson. serialize(Object)
 * stores wrapper numbers and characters as text and writes everything else with Java
 * serialization, first packing values that are not Serializable as their class plus JSON text.
 * deserialize tells the two forms apart by the Java stream header. It returns text as a String and
 * rebuilds packed objects from their JSON.
 */
package com.prilalix.frame.redis.redisson;

import com.prilalix.frame.core.exception.FrameException;
import com.prilalix.frame.core.utils.JsonUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.redisson.client.codec.BaseCodec;
import org.redisson.client.protocol.Decoder;
import org.redisson.client.protocol.Encoder;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.stereotype.Service;

/**
 * 返回默认序列化器
 * <p>
 * 包含了基本数据类型的bean，基本数据类型转为字符串，非基本数据类型，尝试进行序列化
 * </p>
 * 同一序列化既是 RedisTemplate 的值序列化器，也是 Redisson 的编解码器，两边写入的值可互相读取
 */
@Service
public class CommonCodec extends BaseCodec implements RedisSerializer<Object> {

    private static final byte[] EMPTY_ARRAY = new byte[0];

    /**
     * Redisson 读回的值须与写入的类型相同（如会话的 Long 型时间），故数字也按 Java 序列化写入；RedisTemplate 一侧照样能读
     */
    private final Encoder encoder = in -> Unpooled.wrappedBuffer(in instanceof Serializable ? serialize((Serializable) in) : serialize(in));

    /**
     * The decoder copies the buffer's readable bytes into deserialize, so Redisson reads follow
     * the same text-or-stream rule as template reads.
     */
    private final Decoder<Object> decoder = (buf, state) -> deserialize(ByteBufUtil.getBytes(buf));

    public CommonCodec() {
    }

    /**
     * Redisson 在请求线程的类加载器与编解码器的不同时（如 Spring Boot 可执行 jar），经此构造方法复制编解码器
     */
    public CommonCodec(ClassLoader classLoader, CommonCodec codec) {
    }

    @Override
    public Decoder<Object> getValueDecoder() {
        return decoder;
    }

    @Override
    public Encoder getValueEncoder() {
        return encoder;
    }

    @Override
    public byte[] serialize(Object object) {
        // A null value becomes zero bytes, and deserialize maps empty or null input back to null.
        if (object == null) {
            return EMPTY_ARRAY;
        }
        //非基本数据类型转化为jackson bean
        if (isBaseNumberType(object)) {
            // A Long 42 becomes the bytes of "42", which deserialize returns as the String "42"
            // because there is no stream header. Boolean and String are not in this set, so they
            // are Java-serialized instead. Text uses the platform default charset in both
            // directions.
            return object.toString().getBytes();
        }

        // A Serializable value is written as is. Anything else is packed with its runtime class
        // and JSON text, so reading it back relies on JsonUtils.parse rebuilding that class.
        Serializable serializable = object instanceof Serializable ? (Serializable) object : new ObjectPack(object.getClass(), JsonUtils.toJson(object));
        return serialize(serializable);
    }

    private byte[] serialize(Serializable object) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try (ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream)) {
            objectOutputStream.writeObject(object);
            // The flush pushes any buffered block data into the byte array before toByteArray
            // copies it; without it the copy could be cut short.
            objectOutputStream.flush();
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            throw FrameException.of("序列化失败:" + e.getMessage(), e);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object deserialize(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        // 不以Java序列化流头(0xACED)开头的数据为基本数据类型的字符串
        if (bytes.length < 2 || (bytes[0] & 0xFF) != 0xAC || (bytes[1] & 0xFF) != 0xED) {
            // Input without the 0xAC 0xED header is decoded as text, including single-byte values
            // such as "7".
            return new String(bytes);
        }
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);

        try (ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream)) {
            Object object = objectInputStream.readObject();
            // A packed object is turned back into an instance of its recorded class. Any other
            // object, such as a Long written by the Redisson encoder, is returned unchanged.
            if (object instanceof ObjectPack) {
                ObjectPack objectPack = (ObjectPack) object;
                return JsonUtils.parse(objectPack.getText(), objectPack.getClazz());
            }
            return object;
        } catch (IOException | ClassNotFoundException e) {
            throw FrameException.of("返序列化失败:" + e.getMessage(), e);
        }
    }


    /**
     * 判断是否为基本数据类型
     */
    private boolean isBaseNumberType(Object object) {
        return object instanceof Byte
                || object instanceof Character
                || object instanceof Short
                || object instanceof Integer
                || object instanceof Long
                || object instanceof Float
                || object instanceof Double;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    private static class ObjectPack implements Serializable {
        private static final long serialVersionUID = -924475369521098984L;
        private Class<?> clazz;
        private String text;
    }
}
