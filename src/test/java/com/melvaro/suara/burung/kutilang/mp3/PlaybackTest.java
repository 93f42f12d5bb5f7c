/*
 * Drives Audio541944 together with a live AudioService through AppHost, with a playlist of three
 * tracks. The Before method creates the service, records the STATE extra of every STATE_CHANGED
 * broadcast in states, and launches the screen. Tests act through performClick, shadow menu clicks
 * and the seek bar's listener, then call host.settle or host.advance so that posted work and timed
 * updates run. Only after that do they read the control bar, the service's playlist and the
 * recorded states. The last test calls Playlist's order rules directly, without the screen or the
 * service.
 */
package com.melvaro.suara.burung.kutilang.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Playback from the main screen: rows, control bar and options menu drive the audio service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PlaybackTest {
    private AppHost host;
    private ActivityController<Audio541944> controller;
    private Audio541944 screen;
    private AudioService service;
    /**
     * Holds each player state in arrival order, such as "Preparing" then "Playing".
     */
    private final List<String> states = new ArrayList<>();

    @Before
    public void launch() throws Exception {
        host = new AppHost();
        // The service is created before the screen launches; tests read its position, playlist and
        // modes directly.
        service = host.service(AudioService.class);
        IntentFilter filter = new IntentFilter("com.melvaro.suara.burung.kutilang.mp3.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("com.melvaro.suara.burung.kutilang.mp3.extra.STATE"));
            }
        }, filter);
        controller = host.launch(null);
        screen = controller.get();
    }

    private View row(int index) {
        // Row indices match playlist indices because all three rows are attached.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // Settling after each click lets the service's callbacks and broadcasts run before
        // anything is asserted.
        host.settle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void tapRow(int index) {
        row(index).performClick();
        host.settle();
    }

    @Test
    public void tappedRowPlaysItsTrackAndTheControlBarFollows() {
        tapRow(1);
        // One tap prepares and then plays the track, with exactly these two states.
        assertEquals(List.of("Preparing", "Playing"), states);
        assertEquals("Kutilang Gacor", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // The seek bar's maximum is the track length in milliseconds.
        assertEquals(AppHost.TRACK_MILLIS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        // The playing row carries the currentRow color as its background.
        assertEquals(screen.getResources().getColor(R.color.currentRow),
                ((ColorDrawable) row(1).getBackground()).getColor());
        // 1100 ms of clock shows as 0:01.
        host.advance(1100);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void pauseBlinksAndPlayResumesWhereItStopped() {
        tapRow(0);
        // Playing for 1.1 s first makes the paused position non-zero.
        host.advance(1100);
        click(R.id.pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        host.advance(500);
        int first = time.getVisibility();
        host.advance(500);
        // While paused, the current time's visibility differs between two checks 500 ms apart,
        // which is the blink.
        assertNotEquals(first, time.getVisibility());
        int position = service.getPosition();
        click(R.id.play);
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states);
        // The position after play is not below the paused one, so play resumes instead of
        // restarting.
        assertTrue(service.getPosition() >= position);
        assertEquals(View.VISIBLE, time.getVisibility());

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle();
        assertEquals("Stopped", states.get(states.size() - 1));
        // Stop through the menu clears the track title to an empty string.
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void nextAndPreviousMoveTheServiceByPlayOrder() {
        tapRow(0);
        click(R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Kutilang Gacor", text(R.id.track_title));
        click(R.id.prev);
        // Two steps back from index 1 go to 0 and then wrap to the last track, index 2.
        click(R.id.prev);
        assertEquals("Kutilang Ngeplong", service.getCurrentItem().displayName);

        click(R.id.indicator_shuffle);
        List<Integer> order = service.getPlaylist().shuffleOrder;
        click(R.id.next);
        // The next index is the entry after index 2's place in shuffleOrder, wrapping with % 3;
        // for example, [2, 0, 1] gives position 0 and then the value 0.
        assertEquals(order.get((order.indexOf(2) + 1) % 3), Integer.valueOf(service.getPlaylist().getCurrentIndex()));
    }

    @Test
    public void withoutTheServiceNextMovesTheListCursorAndWithoutPlaylistItShowsAnError() throws Exception {
        controller.pause().stop().destroy();
        // Once the first screen is destroyed, the service is made unbindable, so the relaunched
        // screen runs without it.
        shadowOf(host.app).declareComponentUnbindable(new android.content.ComponentName(host.app, AudioService.class));
        screen = host.<Audio541944>launch(null).get();
        click(R.id.next);
        // Without the service, next only moves the list highlight to row 0, and no state is
        // broadcast.
        assertEquals(screen.getResources().getColor(R.color.currentRow),
                ((ColorDrawable) row(0).getBackground()).getColor());
        assertTrue(states.isEmpty());

        // A STATUS of LOADING in the playlist manager's preferences leaves the relaunched screen
        // with no playlist, and next then shows error_no_playlist.
        host.app.getSharedPreferences("com.melvaro.suara.burung.kutilang.mp3.Audio541944.PlaylistManager", 0)
                .edit().putString("STATUS", "LOADING").commit();
        screen = host.<Audio541944>launch(null).get();
        click(R.id.next);
        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void draggingTheSeekBarSeeksTheService() {
        tapRow(0);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true stands in for a drag; the service seeks to 1500
        // ms, which shows as 0:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.settle();
        assertEquals(1500, service.getPosition());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void modesToggleWithToastsAndIconsAreSavedAndReachTheService() {
        ImageButton shuffle = screen.findViewById(R.id.indicator_shuffle);
        // The starting filter is the off look; turning shuffle on changes it, and turning it off
        // restores it.
        PorterDuffColorFilter dimmed = (PorterDuffColorFilter) shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertNotEquals(dimmed, shuffle.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(dimmed, shuffle.getColorFilter());

        // From its starting mode, repeat cycles through current song, all songs and off, each with
        // its toast.
        String[] toasts = {screen.getString(R.string.repeating_current_song),
                screen.getString(R.string.repeating_all_songs), screen.getString(R.string.repeat_is_off)};
        for (String toast : toasts) {
            click(R.id.indicator_repeat);
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        // Rebuilding the menu shows that the menu choices were applied as checked items.
        screen.invalidateOptionsMenu();
        host.settle();
        android.view.Menu menu = ((android.support.v7.widget.Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());

        controller.pause().stop().destroy();
        // With the old screen gone and the service's playlist cleared, the relaunched screen must
        // hand the chosen modes to the service again.
        service.setPlaylist(null);
        host.settle();
        try {
            host.launch(null);
        } catch (ClassNotFoundException e) {
            // launch declares ClassNotFoundException, which this test method does not.
            throw new AssertionError(e);
        }
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void shareSendsWhatPlaysOrTheAppsName() {
        shadowOf(screen).clickMenuItem(R.id.share);
        // With nothing playing, the share text names the app.
        assertEquals("Listening to Suara Burung Kutilang",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        tapRow(1);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Kutilang Gacor", share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowMenuSharesThatTrack() {
        AppHost.pickFromRowMenu(screen, row(2), R.string.audio_context_menu_share);
        // The row menu shares row 2's title without playing it.
        assertEquals("Listening to Kutilang Ngeplong",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void launchExtraPlaysItsTrackOnce() throws Exception {
        controller.pause().stop().destroy();
        // AutoPlayTrack names the index to start at launch, here 2.
        Intent extras = new Intent().putExtra("AutoPlayTrack", 2);
        controller = host.launch(extras);
        assertEquals("Kutilang Ngeplong", service.getCurrentItem().displayName);
        host.advance(1000);
        controller.pause().stop();
        controller.start().resume();
        host.settle();
        // Pausing and resuming the screen must not start the track again, so Preparing appears
        // exactly once.
        assertEquals(1, states.stream().filter("Preparing"::equals).count());
    }

    @Test
    public void trackEndFollowsTheRepeatMode() {
        tapRow(2);
        // With repeat off, the end of the last track stops the player.
        host.advance(AppHost.TRACK_MILLIS + 100);
        assertEquals("Stopped", service.getPlayerState().name());

        // One click sets repeat to the current song, so the same track starts again.
        click(R.id.indicator_repeat);
        tapRow(2);
        host.advance(AppHost.TRACK_MILLIS + 100);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        // A second click repeats all songs, so the end of index 2 wraps to index 0.
        click(R.id.indicator_repeat);
        host.advance(AppHost.TRACK_MILLIS);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void missingAssetReportsAnErrorInTheControlBar() {
        Playlist playlist = service.getPlaylist();
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.fileName = "missing.mp3";
        builder.title = "Missing";
        builder.type = AudioItem.Type.ASSET;
        // Replacing item 0 with an ASSET that names a missing file makes playback fail.
        playlist.items.set(0, builder.build());
        tapRow(0);
        assertEquals("Unable to play Missing", text(R.id.track_title));
        assertFalse(service.isPlaying());
    }

    @Test
    public void playlistRules() {
        Playlist.Builder builder = new Playlist.Builder(screen);
        builder.id = "list";
        builder.items = new ArrayList<>(service.getPlaylist().items);
        Playlist playlist = builder.build();
        // matches is false for null and true for a list built with the same id and items.
        assertFalse(playlist.matches(null));
        assertTrue(playlist.matches(builder.build()));

        playlist.setCurrentIndex(0);
        // previous from 0 wraps to 2, and a MANUAL advance from 2 wraps to 0 and reports true.
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceType.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.setCurrentIndex(2);
        // An AUTOMATIC advance past the last track with the builder's repeat mode reports false;
        // with ONE_TRACK it reports true and stays at 2.
        assertFalse(playlist.advance(Playlist.AdvanceType.AUTOMATIC));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.shuffle();
        // shuffle produces a permutation of the three indices.
        assertEquals(List.of(0, 1, 2), playlist.shuffleOrder.stream().sorted().toList());
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(playlist.shuffleOrder.get(2));
        // At the last position of shuffleOrder with repeat off, an automatic advance reports
        // false, and previous steps back to shuffleOrder's second entry.
        assertFalse(playlist.advance(Playlist.AdvanceType.AUTOMATIC));
        playlist.previous();
        assertEquals(playlist.shuffleOrder.get(1), Integer.valueOf(playlist.getCurrentIndex()));
    }
}
