/*
 * Stand-in for the car's ASR engine and microphone (IProxyAsrService), which the car app hands to the SDK.
 * The host says beforehand what the user will say; on startRecognize the words are written as the audio
 * (UTF-8 bytes) into the stream the engine gets, and recognized word by word: growing partial texts, the
 * final text, then the end of recognition. With nothing to say, or words it cannot make out, it reports
 * a recognition error.
 */
package com.telvetia.ds.standin;

import com.telvetia.ds.common.entity.asr.AsrEngineType;
import com.telvetia.ds.sdk.proxy.IAsrRecognizeCallback;
import com.telvetia.ds.sdk.proxy.IProxyAsrService;
import com.telvetia.ds.sdk.proxy.impl.AudioInputStream;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AsrEngineStandIn implements IProxyAsrService {
    private final Queue<Utterance> utterances = new ConcurrentLinkedQueue<>();
    private final Map<String, Object> uploadedData = new ConcurrentHashMap<>();
    private final Set<String> recognizing = ConcurrentHashMap.newKeySet();
    private volatile Map<String, Object> lastExtraInfo;
    private volatile long millisPerWord;

    /** what the user will say at the next recognition */
    public void say(String words) {
        utterances.add(new Utterance(words, true));
    }

    /** how long the user takes to say one word, 0 by default */
    public void setMillisPerWord(long millisPerWord) {
        this.millisPerWord = millisPerWord;
    }

    /** what the user will say at the next recognition, too unclear for this engine: the audio still has it */
    public void mumble(String words) {
        utterances.add(new Utterance(words, false));
    }

    /** data uploaded for recognition under this name, null once removed */
    public Object getUploadedData(String dataName) {
        return uploadedData.get(dataName);
    }

    /** the extra information (hot words, location) of the last recognition */
    public Map<String, Object> getLastExtraInfo() {
        return lastExtraInfo;
    }

    @Override
    public void uploadData(String dataName, Object data) {
        if (data == null) {
            uploadedData.remove(dataName);
        } else {
            uploadedData.put(dataName, data);
        }
    }

    @Override
    public void startRecognize(String key, AudioInputStream inputStream, Map<String, Object> extraInfo,
                               IAsrRecognizeCallback callback) {
        lastExtraInfo = extraInfo;
        Utterance utterance = utterances.poll();
        recognizing.add(key);
        CompletableFuture.runAsync(() -> {
            if (utterance != null && inputStream != null) {
                inputStream.writeAudioData(utterance.words.getBytes(StandardCharsets.UTF_8));
                inputStream.writeFinish();
            }
            if (utterance == null || !utterance.clear) {
                recognizing.remove(key);
                callback.onAsrRecognizeError(key);
                return;
            }
            String words = utterance.words;
            String[] parts = words.split(" ");
            StringBuilder heard = new StringBuilder();
            for (int i = 0; i < parts.length - 1 && recognizing.contains(key); i++) {
                pause(millisPerWord);
                heard.append(i == 0 ? "" : " ").append(parts[i]);
                callback.onAsrRecognizeResult(key, heard.toString(), false);
            }
            pause(millisPerWord);
            if (!recognizing.remove(key)) {
                return;
            }
            callback.onAsrRecognizeResult(key, words, true);
            callback.onAsrRecognizeFinish(key);
        });
    }

    @Override
    public void stopRecognize(String key) {
        recognizing.remove(key);
    }

    /** no engine of a particular make */
    @Override
    public AsrEngineType getAsrType() {
        return null;
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static final class Utterance {
        private final String words;
        private final boolean clear;

        private Utterance(String words, boolean clear) {
            this.words = words;
            this.clear = clear;
        }
    }
}
