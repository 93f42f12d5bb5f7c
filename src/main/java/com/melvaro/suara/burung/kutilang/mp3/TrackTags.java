package com.melvaro.suara.burung.kutilang.mp3;

final class TrackTags {
    String artist;
    String album;
    String year;
}
