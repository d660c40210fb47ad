package ru.drateria.mymouse.model;

/** Synthesis request rate and pitch in percent, 100 when not positive. */
public final class RequestParams {
    public final int speechRatePercent;
    public final int pitchPercent;

    public RequestParams(int speechRatePercent, int pitchPercent) {
        // Zero or negative values mean the default 100. There is no upper bound here; NativeConfig
        // clamps the values later.
        this.speechRatePercent = speechRatePercent <= 0 ? 100 : speechRatePercent;
        this.pitchPercent = pitchPercent <= 0 ? 100 : pitchPercent;
    }
}
