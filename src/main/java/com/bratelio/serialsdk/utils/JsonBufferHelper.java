/*
 * Splits a stream of incoming bytes into complete JSON objects. Each append call decodes its bytes
 * as UTF-8, adds the text to a shared buffer and scans that buffer for balanced brace spans,
 * parsing each span into a JSONObject. Unfinished text and undecoded trailing bytes stay between
 * calls, so chunks must arrive in stream order; clear resets both.
 */
package com.bratelio.serialsdk.utils;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 将输入数据按 JSON 结构切分。
 */
public class JsonBufferHelper {

    private static final String TAG = "JsonBufferHelper";

    // 缓冲区，用于暂存不完整的 JSON 字符串
    private final StringBuilder buffer = new StringBuilder();

    // UTF-8 解码器；被拆到下一块数据的多字节字符暂存在 pending 中
    private final CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
    /**
     * Holds trailing bytes of a multibyte character cut off at the end of the last chunk; starts
     * empty.
     */
    private ByteBuffer pending = ByteBuffer.allocate(0);

    /**
     * 将新数据追加到缓冲区中，并尝试提取完整 JSON 对象
     *
     * @param data 新接收到的数据（通常来自串口）
     * @return 解析出的完整 JSON 对象列表
     */
    public synchronized List<JSONObject> append(byte[] data) {
        // Returns early without rescanning the buffer.
        if (data == null || data.length == 0) {
            return new ArrayList<>();
        }
        // 将新数据（连同上次未解码完的字节）转换为字符串并追加到缓冲区
        ByteBuffer in = ByteBuffer.allocate(pending.remaining() + data.length);
        // The leftover bytes go first so that a character split across chunks is rebuilt whole;
        // flip switches the buffer to reading.
        in.put(pending).put(data).flip();
        // UTF-8 decodes to at most one char per input byte, so this capacity always fits the
        // output.
        CharBuffer chunk = CharBuffer.allocate(in.remaining());
        // With endOfInput false, an incomplete trailing sequence stays unconsumed in the buffer
        // instead of becoming a replacement char.
        decoder.decode(in, chunk, false);
        pending = in;
        buffer.append(chunk.flip());

        // 尝试从缓冲区中提取完整的 JSON 对象
        return extractJsonObjects();
    }

    /**
     * 从缓冲区中提取所有完整的 JSON 对象
     *
     * @return 完整 JSON 对象列表
     */
    private List<JSONObject> extractJsonObjects() {
        List<JSONObject> result = new ArrayList<>();
        String data = buffer.toString();

        int braceCount = 0;   // 花括号深度计数器
        int start = -1;       // 当前 JSON 起始位置
        boolean inString = false; // 是否在字符串内（其中的花括号不计数）

        // 遍历整个缓冲区，判断 { 和 } 的配对关系
        for (int i = 0; i < data.length(); i++) {
            char c = data.charAt(i);
            if (inString) {
                if (c == '\\') {
                    // Skipping the escaped char stops a \" from ending the string.
                    i++; // 跳过转义的字符
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"' && braceCount > 0) {
                inString = true;
            } else if (c == '{') {
                if (braceCount == 0) {
                    start = i;  // 记录 JSON 起始位置
                }
                braceCount++;
            } else if (c == '}' && braceCount > 0) { // 对象外多余的 } 跳过，计数不变负
                braceCount--;
                if (braceCount == 0 && start != -1) {
                    // 找到一个完整的 JSON 对象
                    String jsonStr = data.substring(start, i + 1);
                    try {
                        // A balanced span that still fails to parse is logged and dropped.
                        JSONObject obj = new JSONObject(jsonStr);
                        result.add(obj);
                    } catch (Exception e) {
                        // 损坏的 JSON，忽略
                        Log.w(TAG, "⚠️ 忽略损坏 JSON：" + jsonStr);
                    }
                    start = -1;  // 重置起始位置
                }
            }
        }

        // 清理已消费的数据（只保留未完成的部分）
        int lastComplete = data.lastIndexOf('}');
        // For {"a":1}{"b": the second object is still open at index 7, so {"b": is kept; for
        // {"a":1}xyz only xyz is kept; with no } at all everything is kept.
        if (start != -1) {
            // 仍有未闭合的对象，从其起始位置保留
            buffer.setLength(0);
            buffer.append(data.substring(start));
        } else if (lastComplete != -1 && lastComplete + 1 < data.length()) {
            buffer.setLength(0);
            buffer.append(data.substring(lastComplete + 1));
        } else if (lastComplete != -1) {
            buffer.setLength(0); // 全部完整，清空缓冲区
        }

        // 安全防护：防止缓冲区无限增长
        if (buffer.length() > 4096) {
            Log.w(TAG, "⚠️ 缓冲区过长，自动清空");
            buffer.setLength(0);
        }

        return result;
    }

    /**
     * 手动清空缓冲区。
     */
    public synchronized void clear() {
        buffer.setLength(0);
        pending = ByteBuffer.allocate(0);
    }
}
