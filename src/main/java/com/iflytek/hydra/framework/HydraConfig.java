/*
 * Holds three feature switches for the web engine that cannot change once built, and can be passed
 * between Android components as a Parcelable. Instances come only from Builder, whose defaults
 * make getDefaultConfig return sonic off, JS injection on and X5 off. The parcel form is three
 * bytes, one per flag, with 1 meaning true.
 */
package com.iflytek.hydra.framework;

import android.os.Parcel;
import android.os.Parcelable;

public class HydraConfig implements Parcelable {
    private boolean enableSonic;
    private boolean enableJsInject;
    private boolean enableX5;

    public boolean isEnableSonic() {
        return enableSonic;
    }

    public boolean isEnableJsInject() {
        return enableJsInject;
    }

    public boolean isEnableX5() {
        return enableX5;
    }

    private HydraConfig(Builder builder) {
        this.enableSonic = builder.enableSonic;
        this.enableJsInject = builder.enableJsInject;
        this.enableX5 = builder.enableX5;
    }

    public static HydraConfig getDefaultConfig() {
        return new Builder().build();
    }

    /**
     * Reads the bytes in the same order writeToParcel wrote them; adding or reordering a flag
     * means changing both sides together, or values land in the wrong field.
     */
    public static final  Parcelable.Creator<HydraConfig> CREATOR = new  Parcelable.Creator<HydraConfig>() {
        @Override
        public HydraConfig createFromParcel(Parcel in) {
            return new HydraConfig.Builder()
                .enableSonic(in.readByte() != 0)
                .enableJsInject(in.readByte() != 0)
                .enableX5(in.readByte() != 0)
                .build();
        }

        @Override
        public HydraConfig[] newArray(int size) {
            return new HydraConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (enableSonic ? 1 : 0));
        dest.writeByte((byte) (enableJsInject ? 1 : 0));
        dest.writeByte((byte) (enableX5 ? 1 : 0));
    }

    public static class Builder {
        private boolean enableSonic;
        /**
         * Starts as true, unlike the other two flags, so a fresh Builder enables JS injection
         * unless told otherwise.
         */
        private boolean enableJsInject = true;
        private boolean enableX5;

        public Builder enableSonic(boolean sonic) {
            enableSonic = sonic;
            return this;
        }

        public Builder enableJsInject(boolean jsInject) {
            enableJsInject = jsInject;
            return this;
        }

        public Builder enableX5(boolean x5) {
            enableX5 = x5;
            return this;
        }

        public HydraConfig build() {
           return new HydraConfig(this);
        }
    }
}
