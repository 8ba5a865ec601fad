/*
 * Keeps a weakly referenced registry of MediaPlayer, SoundPool and AudioTrack instances, with the
 * volume each last requested, and applies a global percentage on top. The static wrappers clamp
 * requests to 0..1, remember them for registered instances and send scaled values to the platform.
 * reduceVolumes and restoreVolumes change the percentage, and setVolumes reapplies every
 * remembered volume, plus the native volume once enableNativeVolume has run. All list access holds
 * the class lock, and entries whose instance was collected are pruned.
 */
package com.brirevex.agar;

import android.content.Context;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class HostAudioTracker {
    /**
     * Global percentage applied to every output; 100 leaves requested volumes unscaled.
     */
    static int mCurrentVolume = 100;
    /**
     * Set by enableNativeVolume; only then does setVolumes call setNativeVolume.
     */
    static boolean mNativeEnabled = false;
    static List<MediaPlayerInfo> mMediaPlayers = new ArrayList<MediaPlayerInfo>();
    static List<SoundPoolInfo> mSoundPools = new ArrayList<SoundPoolInfo>();
    static List<AudioTrackInfo> mAudioTracks = new ArrayList<AudioTrackInfo>();
    
    public static int SoundPoolPlay(SoundPool sp, int soundID, float leftVolume, float rightVolume, int priority, int loop, float rate) {
        return android_media_SoundPool_play(sp, soundID, leftVolume, rightVolume, priority, loop, rate);
    }

    /**
     * The clamped request is stored, not the scaled value, so a later percentage change rescales
     * from the request. An unregistered track still gets a scaled volume but is not remembered.
     */
    public static synchronized int android_media_AudioTrack_setStereoVolume(AudioTrack at, float left, float right) {
        left = clamp(left); right = clamp(right);
        for (AudioTrackInfo aim : mAudioTracks) {
            AudioTrack a = aim.at.get();
            if (a == at) {
                aim.leftVolume = left;
                aim.rightVolume = right;
                break;
            }
        }
        return at.setStereoVolume(loudness(at, left), loudness(at, right));
    }

    public static synchronized void android_media_MediaPlayer_setVolume(MediaPlayer mp, float left, float right) {
        left = clamp(left); right = clamp(right);
        for (MediaPlayerInfo mim : mMediaPlayers) {
            MediaPlayer m = mim.mp.get();
            if (m == mp) {
                mim.leftVolume = left;
                mim.rightVolume = right;
                break;
            }
        }
        mp.setVolume(loudness(left), loudness(right));
    }
    
    /**
     * Each create overload registers a successful player so it starts at the current percentage; a
     * null result is returned as is.
     */
    public static MediaPlayer android_media_MediaPlayer_create(Context context, int resid) {
        MediaPlayer m = MediaPlayer.create(context, resid);
        if (m != null) register(m);
        return m;
    }
    
    public static MediaPlayer android_media_MediaPlayer_create(Context context, Uri uri) {
        MediaPlayer m = MediaPlayer.create(context, uri);
        if (m != null) register(m);
        return m;
    }
    
    public static MediaPlayer android_media_MediaPlayer_create(Context context, Uri uri, SurfaceHolder surfaceHolder) {
        MediaPlayer m = MediaPlayer.create(context, uri, surfaceHolder);
        if (m != null) register(m);
        return m;
    }

    public static synchronized int android_media_SoundPool_play(SoundPool sp, int soundID, float leftVolume, float rightVolume, int priority, int loop, float rate) {
        // The returned stream ID indexes the stored volume pair; the platform receives the clamped
        // request scaled by the percentage.
        int streamID = sp.play(soundID, loudness(clamp(leftVolume)), loudness(clamp(rightVolume)), priority, loop, rate);
        for (SoundPoolInfo s : mSoundPools) {
            SoundPool p = s.sp.get();
            if (p == sp) {
                setStreamVolume(s, streamID, leftVolume, rightVolume);
                break;
            }
        }
        return streamID;
    }
    
    public static synchronized void android_media_SoundPool_setVolume(SoundPool sp, int streamID, float leftVolume,
            float rightVolume) {
        // Only a registered pool receives the change; for an unregistered pool nothing is sent.
        for (SoundPoolInfo s : mSoundPools) {
            SoundPool p = s.sp.get();
            if (p == sp) {
                sp.setVolume(streamID, loudness(clamp(leftVolume)), loudness(clamp(rightVolume)));
                setStreamVolume(s, streamID, leftVolume, rightVolume);
                break;
            }
        }
    }
    
    static final float clamp(float f) {
        if (f < 0) return 0.0f;
        if (f > 1) return 1.0f;
        return f;
    }

    /**
     * Drops entries whose instance has been garbage collected; iterator removal allows deleting
     * during the walk.
     */
    static synchronized void cleanupReleasedPlayers() {
        ListIterator<MediaPlayerInfo> miterator = mMediaPlayers.listIterator();
        while (miterator.hasNext()) {
            MediaPlayerInfo mim = miterator.next();
            if (mim.mp.get() == null) {
                miterator.remove();
            }
        }

        ListIterator<SoundPoolInfo> siterator = mSoundPools.listIterator();
        while (siterator.hasNext()) {
            SoundPoolInfo sim = siterator.next();
            if (sim.sp.get() == null) {
                siterator.remove();
            }
        }

        ListIterator<AudioTrackInfo> aiterator = mAudioTracks.listIterator();
        while (aiterator.hasNext()) {
            AudioTrackInfo aim = aiterator.next();
            if (aim.at.get() == null) {
                aiterator.remove();
            }
        }

    }
    
    /**
     * Returns the current percentage; from now on setVolumes also passes each change to
     * setNativeVolume.
     */
    static int enableNativeVolume() {
        mNativeEnabled = true;
        return mCurrentVolume;
    }
    
    /**
     * Scales a 0..1 value by the percentage, e.g. 0.5 at 40 gives 40*0.5/100 = 0.2.
     */
    static final float loudness(float value) {
        return mCurrentVolume*value/100f;
    }
    
    /**
     * Maps the value into the AudioTrack volume range, scales it and adds the minimum back. With a
     * range of 0 to 1, 0.5 at 60 gives 0.3; the minimum itself is never scaled.
     */
    static final float loudness(AudioTrack a, float value) {
        return loudness((AudioTrack.getMaxVolume()-AudioTrack.getMinVolume())*value)+AudioTrack.getMinVolume();
    }
    
    /**
     * Sets the percentage to i and reapplies it to every registered output.
     */
    static void reduceVolumes(int i) {
        mCurrentVolume = i;
        setVolumes();
    }
    
    /**
     * New entries start at requested volume 1.0, matching the info defaults, so they play at the
     * current percentage at once.
     */
    public static synchronized void register(AudioTrack at) {
        cleanupReleasedPlayers();
        mAudioTracks.add(new AudioTrackInfo(at));
        at.setStereoVolume(loudness(1), loudness(1));
    }
    
    public static synchronized void register(MediaPlayer mp) {
        cleanupReleasedPlayers();
        mMediaPlayers.add(new MediaPlayerInfo(mp));
        mp.setVolume(loudness(1), loudness(1));
    }

    /**
     * Nothing is applied here because SoundPool volume is per stream and is set as streams play.
     */
    public static synchronized void register(SoundPool sp) {
        cleanupReleasedPlayers();
        mSoundPools.add(new SoundPoolInfo(sp));
    }

    
    static void restoreVolumes() {
        mCurrentVolume = 100;
        setVolumes();
    }

    static native void setNativeVolume(int percent);
    
    private static synchronized void setStreamVolume(SoundPoolInfo s, int sid, float left, float right) {
        // Pairs are stored with left at 2*sid and right at 2*sid+1; stream 3 needs length 8, so
        // the array grows and old pairs are copied.
        if (2*sid+2 > s.volumes.length) {
            float[] nv = new float[2*sid+2];
            System.arraycopy(s.volumes, 0, nv, 0, s.volumes.length);
            s.volumes = nv;
        }
        s.volumes[2*sid] = clamp(left);
        s.volumes[2*sid+1] = clamp(right);
    }

    public static int setVolume(AudioTrack track, float left, float right) {
        return android_media_AudioTrack_setStereoVolume(track, left, right);
    }
    
    public static void setVolume(MediaPlayer mediaPlayer, float left, float right) {
        android_media_MediaPlayer_setVolume(mediaPlayer, left, right);
    }
    
    private static synchronized void setVolumes() {
        if (mNativeEnabled) {
            try {
                setNativeVolume(mCurrentVolume);
            } catch (Exception e) {
                Log.i("BrirevexNative", "Exception", e);
                Agar.reportException(e);
            }
        }
        boolean cleanupNeeded = false;
        for (MediaPlayerInfo mim : mMediaPlayers) {
            MediaPlayer mp = mim.mp.get();
            // Dead entries are only flagged, since removing inside a for-each would throw
            // ConcurrentModificationException; pruning runs after all loops.
            if (mp == null) {
                cleanupNeeded = true;
                continue;
            }
            try {
                mp.setVolume(loudness(mim.leftVolume), loudness(mim.rightVolume));
            } catch (IllegalStateException e) {
                // Can be thrown if the MediaPlayer has in fact been released
            } catch (Exception e) {
                Agar.LogDebug("MediaPlayer.setVolume", e);
            }
        }
        
        for (SoundPoolInfo s : mSoundPools) {
            SoundPool sp = s.sp.get();
            if (sp == null) {
                cleanupNeeded = true;
                continue;
            }
            // Reapplies every stored pair as stream i/2, up to the highest ID seen, including
            // slots never played, which still hold 0.
            for (int i = 0; i < s.volumes.length; i += 2) {
                try {
                    sp.setVolume(i/2, loudness(s.volumes[i]), loudness(s.volumes[i+1]));
                } catch (Exception e) {
                    Agar.LogDebug("SoundPool.setVolume", e);
                }
            }
        }
        
        for (AudioTrackInfo ati : mAudioTracks) {
            AudioTrack at = ati.at.get();
            if (at == null) {
                cleanupNeeded = true;
                continue;
            }
            try {
                at.setStereoVolume(loudness(at, ati.leftVolume), loudness(at, ati.rightVolume));
            } catch (Exception e) {
                Agar.LogDebug("AudioTrack.setVolume", e);
            }
        }

        if (cleanupNeeded) cleanupReleasedPlayers();
    }
    
    static class AudioTrackInfo {
        WeakReference<AudioTrack> at;
        float leftVolume = 1.0f, rightVolume = 1.0f;
        AudioTrackInfo(AudioTrack _at) { at = new WeakReference<AudioTrack>(_at); }
    }
    
    static class MediaPlayerInfo {
        WeakReference<MediaPlayer> mp;
        float leftVolume = 1.0f, rightVolume = 1.0f;
        MediaPlayerInfo(MediaPlayer _mp) { mp = new WeakReference<MediaPlayer>(_mp); }
    }
    
    static class SoundPoolInfo {
        WeakReference<SoundPool> sp;
        /**
         * Grown by setStreamVolume; empty until the pool plays, so setVolumes sends it nothing.
         */
        float volumes[] = new float[0];
        SoundPoolInfo(SoundPool _sp) { sp = new WeakReference<SoundPool>(_sp); }
    }
}
