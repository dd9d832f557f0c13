/*
 * Stand-in for the native AAC encoder behind com.iflytek.croods.AACEncoder (libaacencoder.so):
 * Debian's libavcodec encodes AAC-LC, and each packet is given out with its 7-byte ADTS header.
 */
// libs: -lavcodec -lavutil
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libavutil/channel_layout.h>
#include <libavutil/log.h>

typedef struct {
    AVCodecContext *ctx;
    AVFrame *frame;
    AVPacket *pkt;
    int rate_index;
    int64_t pts;
} Encoder;

static const int RATES[] = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

static void free_encoder(Encoder *e) {
    avcodec_free_context(&e->ctx);
    av_frame_free(&e->frame);
    av_packet_free(&e->pkt);
    free(e);
}

JNIEXPORT jlong JNICALL Java_com_iflytek_croods_AACEncoder_nativeOpen(JNIEnv *env, jobject self, jint rate, jint channels) {
    const AVCodec *codec = avcodec_find_encoder(AV_CODEC_ID_AAC);
    av_log_set_level(AV_LOG_ERROR);
    Encoder *e = calloc(1, sizeof(Encoder));
    e->rate_index = -1;
    for (int i = 0; i < (int) (sizeof(RATES) / sizeof(RATES[0])); i++) {
        if (RATES[i] == rate) e->rate_index = i;
    }
    if (codec && e->rate_index >= 0 && channels >= 1 && channels <= 2 && (e->ctx = avcodec_alloc_context3(codec))) {
        e->ctx->sample_rate = rate;
        e->ctx->sample_fmt = AV_SAMPLE_FMT_FLTP;
        e->ctx->profile = FF_PROFILE_AAC_LOW;
        e->ctx->bit_rate = 32000 * channels;
        av_channel_layout_default(&e->ctx->ch_layout, channels);
        e->frame = av_frame_alloc();
        e->pkt = av_packet_alloc();
        if (avcodec_open2(e->ctx, codec, NULL) == 0 && e->frame && e->pkt) {
            e->frame->nb_samples = e->ctx->frame_size;
            e->frame->format = e->ctx->sample_fmt;
            e->frame->sample_rate = rate;
            av_channel_layout_copy(&e->frame->ch_layout, &e->ctx->ch_layout);
            if (av_frame_get_buffer(e->frame, 0) == 0) {
                jclass cls = (*env)->GetObjectClass(env, self);
                (*env)->SetIntField(env, self, (*env)->GetFieldID(env, cls, "inputSamples", "I"), e->ctx->frame_size);
                return (jlong) (intptr_t) e;
            }
        }
    }
    free_encoder(e);
    char msg[64];
    snprintf(msg, sizeof msg, "no AAC encoder for %d Hz, %d channels", rate, channels);
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), msg);
    return 0;
}

/* Appends each packet the encoder has ready, as an ADTS frame. */
static int drain(Encoder *e, uint8_t **out, int *size) {
    int ret;
    while ((ret = avcodec_receive_packet(e->ctx, e->pkt)) == 0) {
        int len = 7 + e->pkt->size;
        int ch = e->ctx->ch_layout.nb_channels;
        *out = realloc(*out, *size + len);
        uint8_t *h = *out + *size;
        h[0] = 0xFF;
        h[1] = 0xF1; /* MPEG-4, layer 0, no CRC */
        h[2] = (uint8_t) ((1 << 6) | (e->rate_index << 2) | (ch >> 2)); /* AAC LC */
        h[3] = (uint8_t) (((ch & 3) << 6) | (len >> 11));
        h[4] = (uint8_t) ((len >> 3) & 0xFF);
        h[5] = (uint8_t) (((len & 7) << 5) | 0x1F);
        h[6] = 0xFC;
        memcpy(h + 7, e->pkt->data, e->pkt->size);
        *size += len;
        av_packet_unref(e->pkt);
    }
    return ret == AVERROR(EAGAIN) || ret == AVERROR_EOF ? 0 : ret;
}

JNIEXPORT jbyteArray JNICALL Java_com_iflytek_croods_AACEncoder_encode(JNIEnv *env, jobject self, jlong handle, jbyteArray pcm, jint len) {
    Encoder *e = (Encoder *) (intptr_t) handle;
    int ch = e->ctx->ch_layout.nb_channels;
    int samples = len / (2 * ch);
    if (samples > e->ctx->frame_size) samples = e->ctx->frame_size;
    jbyte *in = (*env)->GetByteArrayElements(env, pcm, NULL);
    uint8_t *out = NULL;
    int size = 0;
    int ret = av_frame_make_writable(e->frame);
    if (ret == 0) {
        e->frame->nb_samples = samples;
        for (int c = 0; c < ch; c++) {
            float *plane = (float *) e->frame->data[c];
            for (int i = 0; i < samples; i++) {
                int k = 2 * (i * ch + c);
                int16_t s = (int16_t) ((uint8_t) in[k] | ((uint8_t) in[k + 1] << 8));
                plane[i] = s / 32768.0f;
            }
        }
        e->frame->pts = e->pts;
        e->pts += samples;
        ret = avcodec_send_frame(e->ctx, e->frame);
        if (ret == 0) ret = drain(e, &out, &size);
    }
    (*env)->ReleaseByteArrayElements(env, pcm, in, JNI_ABORT);
    if (ret < 0) {
        free(out);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), "AAC encoding failed");
        return NULL;
    }
    jbyteArray result = (*env)->NewByteArray(env, size);
    (*env)->SetByteArrayRegion(env, result, 0, size, (const jbyte *) out);
    free(out);
    return result;
}

JNIEXPORT void JNICALL Java_com_iflytek_croods_AACEncoder_nativeClose(JNIEnv *env, jobject self, jlong handle) {
    free_encoder((Encoder *) (intptr_t) handle);
}
