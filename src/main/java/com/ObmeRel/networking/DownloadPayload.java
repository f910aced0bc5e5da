/*
 * Defines a one-string payload bound to the obmerel:download identifier. It comes with a TYPE, and
 * a CODEC that writes and reads the string under a 1048576 limit. method_56479 returns TYPE, which
 * ties every instance to that identifier.
 */
package com.ObmeRel.networking;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * Payload on the obmerel:download channel carrying one string.
 */
public record DownloadPayload(String data) implements class_8710 {
    public static final class_2960 ID = class_2960.method_60655("obmerel", "download");
    public static final class_8710.class_9154<DownloadPayload> TYPE = new class_8710.class_9154<>(ID);
    /**
     * Writing and reading share the 1048576 limit, so any string the encoder accepts is also
     * within what the decoder accepts.
     */
    public static final class_9139<class_2540, DownloadPayload> CODEC = class_9139.method_56437(
        (buf, v) -> buf.method_10788(v.data, 1048576),
        buf -> new DownloadPayload(buf.method_10800(1048576))
    );

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
