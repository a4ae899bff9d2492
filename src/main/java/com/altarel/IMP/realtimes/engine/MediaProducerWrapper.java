/*
 * Holds exactly one media-producing engine object together with a tag saying which kind it is, so
 * that code handling mixed producers can pass them around as a single type. Each constructor
 * records its tag and fills only its own field, leaving the others null; getProducer then uses the
 * tag to pick which field to return.
 */
package com.altarel.IMP.realtimes.engine;

import android.media.MediaPlayer;

public class MediaProducerWrapper {
    public static enum MediaProducerType {
        visualExtractor,
        audioExtractor,
        mediaPlayer,
        audioPlayer,
        audioRecorder,
        compositionEngine,
        compositionPlayer,
        compositionEncoder
    }

    private
    CompositionEngine compositionEngine;
    private MediaProducerType producerType;
    private VisualExtractor visualExtractor;
    private MediaPlayer mediaPlayer;
    private AudioPlayer audioPlayer;
    private NarrationRecorderImpl audioRecorder;
    private CompositionPlayer compositionPlayer;
    private RealTimesEncoder compositionEncoder;

    /**
     * Each constructor pairs its argument with the matching tag, so the tag and the filled field
     * always agree for the types set here.
     */
    public MediaProducerWrapper(VisualExtractor visualExtractor) {
        this.producerType = MediaProducerType.visualExtractor;
        this.visualExtractor = visualExtractor;
    }

    public MediaProducerWrapper(AudioPlayer audioPlayer) {
        this.producerType = MediaProducerType.audioPlayer;
        this.audioPlayer = audioPlayer;
    }

    public MediaProducerWrapper(CompositionPlayer compositionPlayer) {
        this.producerType = MediaProducerType.compositionPlayer;
        this.compositionPlayer = compositionPlayer;
    }

    public MediaProducerWrapper(RealTimesEncoder compositionEncoder) {
        this.producerType = MediaProducerType.compositionEncoder;
        this.compositionEncoder = compositionEncoder;
    }

    public MediaProducerWrapper(NarrationRecorderImpl audioRecorder) {
        this.producerType = MediaProducerType.audioRecorder;
        this.audioRecorder = audioRecorder;
    }

    /**
     * Returns the field chosen by producerType as a plain Object; callers read getProducerType
     * first to know what to cast it to.
     */
    public Object getProducer(){
        switch (producerType){
            case visualExtractor:
                return this.visualExtractor;
            case mediaPlayer:
                return this.mediaPlayer;
            case audioPlayer:
                return this.audioPlayer;
            case compositionEngine:
                return this.compositionEngine;
            case compositionPlayer:
                return this.compositionPlayer;
            case compositionEncoder:
                return this.compositionEncoder;
            case audioRecorder:
                return this.audioRecorder;
        }
        return null;
    }

    public MediaProducerType getProducerType() {
        return producerType;
    }

}
