package com.briroro.englogue;

public interface GetAudioListCompleteInterface {
    /** results: the server's audio list JSON, or "" when it could not be had. */
    void getAudioListCompleted(String results);
}
