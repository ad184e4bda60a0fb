package com.briroro.englogue;

/** One row of the audio list: the server's id, name, link and open flag, with the student's play count. */
public class AudioList {
    String id, title, link, count;
    boolean disp;
}
