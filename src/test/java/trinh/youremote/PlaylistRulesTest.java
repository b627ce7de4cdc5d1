/*
 * Drives the TV's static playlist through add, insert, remove and clear, reading each state back
 * as a comma-joined id list plus "@" and the current position. Each test calls clear first because
 * the playlist is static and shared between tests.
 */
package trinh.youremote;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import trinh.youremote.content.PlaylistStatic;
import trinh.youremote.content.Video;

/** The TV's playlist rules: add, insert, remove and the current position. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    static String list() {
        return PlaylistStatic.getStringIds() + "@" + PlaylistStatic.getCurrentPos();
    }

    @Test
    public void addAppendsOnceAndSelectMovesCurrent() {
        PlaylistStatic.clear();
        PlaylistStatic.add(new Video("aa", "A"), false);
        PlaylistStatic.add(new Video("bb", "B"), true);
        assertEquals("aa,bb@1", list());
        // An id already in the list is not added twice; selecting it moves current to its index,
        // here 0.
        PlaylistStatic.add(new Video("aa", "again"), true);
        // A video with an empty id is ignored, and current stays at 0.
        PlaylistStatic.add(new Video("", "no id"), true);
        assertEquals("aa,bb@0", list());
    }

    @Test
    public void insertGoesAfterCurrentOrAtTheEnd() {
        PlaylistStatic.clear();
        PlaylistStatic.insert(new Video("aa", "A"), false);
        PlaylistStatic.add(new Video("bb", "B"), false);
        PlaylistStatic.add(new Video("cc", "C"), false);
        PlaylistStatic.setCurrent(1);
        // Without select, dd lands right after current (index 2) and current stays on bb at 1.
        PlaylistStatic.insert(new Video("dd", "D"), false);
        assertEquals("aa,bb,dd,cc@1", list());
        PlaylistStatic.insert(new Video("ee", "E"), true);
        assertEquals("aa,bb,ee,dd,cc@2", list());
        PlaylistStatic.insert(new Video("aa", "A"), true);
        assertEquals("aa,bb,ee,dd,cc@0", list());
        // 9 is past the end, so the next insert appends at index 5.
        PlaylistStatic.setCurrent(9);
        PlaylistStatic.insert(new Video("ff", "F"), true);
        assertEquals("aa,bb,ee,dd,cc,ff@5", list());
    }

    @Test
    public void removeKeepsCurrentOnItsVideoOrStepsBack() {
        PlaylistStatic.clear();
        for (String id : new String[] {"aa", "bb", "cc", "dd"}) PlaylistStatic.add(new Video(id, id), false);
        PlaylistStatic.setCurrent(2);
        // Removing an entry before current shifts current down, from 2 to 1, so it stays on cc.
        PlaylistStatic.removeVideoId("aa");
        assertEquals("bb,cc,dd@1", list());
        // Removing the current entry steps current back one, from 1 to 0.
        PlaylistStatic.removeVideoId("cc");
        assertEquals("bb,dd@0", list());
        PlaylistStatic.removeVideoId("zz");
        PlaylistStatic.removeVideoId("bb");
        // After removing the entry at 0 the position reads -1, yet getCurrent still returns dd and
        // the position then reads 0.
        assertEquals(-1, PlaylistStatic.getCurrentPos());
        assertEquals("dd", PlaylistStatic.getCurrent().videoId);
        assertEquals("dd@0", list());
        PlaylistStatic.clear();
        // An empty playlist yields a video with an empty id rather than null.
        assertEquals("", PlaylistStatic.getCurrent().videoId);
    }
}
