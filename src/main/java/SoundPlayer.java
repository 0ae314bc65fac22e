/*
 * Plays sounds from an eight-slot table that is filled once from the /snd resource. Each slot
 * holds either encoded audio bytes ending in a MIME index or a three-value tone. playSound stops
 * the one shared player before building the next, while stopSound and playerUpdate release it.
 * Slots 0, 1 and 4 loop until they are stopped. All state is static, and the constructor supplies
 * the listener attached to every new player.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {
  private static final String[] mimeTypes;
  private static Player player;
  private static SoundPlayer instance;
  public static boolean enabled;
  public static Object[] sounds;
  /**
   * -1 means no sampled player is active; tones never change this value.
   */
  public static int currentSound = -1;
  
  public SoundPlayer(KimPossibleCanvas canvas, int maxSounds) {
	SoundPlayer.instance = this;
  }
  
  public final boolean isEnabled() {
	return enabled;
  }
  
  public final void setEnabled(boolean enabled) {
	SoundPlayer.enabled = enabled;
  }
  
  /**
   * The arguments are ignored. The table is read only while it is null, and any read error is
   * swallowed, so the slots filled before the error stay filled.
   */
  public final void loadSounds(int maxSounds, int bufferSize, int maxLoops, int maxSequences) {
	if (sounds == null) {
      DataInputStream dis = null;
      try {
        dis = new DataInputStream(getClass().getResourceAsStream("/snd"));
        readSounds(dis);
      } catch (Exception e) {
      } finally {
        if (dis != null) {
          try {
            dis.close();
          } catch (IOException e) {}
        }
      }
	}
  }
  
  public final void playSoundAt(int channel, int sound) {
	playSound(sound);
  }

  public final void onSoundEvent(int type) {
	stopSound();
  }
  
  public static final void stopSound() {
	if (currentSound >= 0 && player != null) {
      try {
        player.stop();
      } catch (Exception e) {}
        try {
          player.deallocate();
        } catch (Exception e) {}
        try {
          player.close();
        } catch (Exception e) {}
        player = null;
    }
	// This is reset even when no player existed, so the next request always builds a fresh player.
	currentSound = -1;
  }
  
  public static final void playSound(int no) {
	if (!enabled) {
      return;
    }
    try {
      if (sounds == null || no < 0 || no >= sounds.length || sounds[no] == null) {
        // Asking for an empty looping slot still silences whatever is playing, so a missing track
        // acts as a stop.
        if ((no == 1 || no == 4) && currentSound >= 0) {
        	stopSound();
        }
        return;
      }
      // A player that has ended or was paused is closed too, before a new one takes its place.
      if (currentSound >= 0 && player != null) {
    	  // A looping slot that is already running is left alone rather than restarted from the
    	  // beginning.
    	  if (currentSound == no && (no == 0 || no == 1 || no == 4) && player.getState() == Player.STARTED) {
    	    return;
    	  }        
    	  stopSound();
          
      }
      if (sounds[no] instanceof byte[]) {
        byte[] data = (byte[])sounds[no];
        // the last byte of the data selects the MIME subtype
        InputStream is = new ByteArrayInputStream(data, 0, data.length - 1);
        Player p = null;
        try {
          // The trailing byte indexes mimeTypes; for example, a last byte of 1 gives
          // "audio/x-wav".
          p = Manager.createPlayer(is, new StringBuffer().append("audio/").append(mimeTypes[data[data.length - 1]]).toString());
          p.realize();
          p.prefetch();
          p.addPlayerListener(instance);
          // Slots 0, 1 and 4 get -1 and loop without end; every other slot plays once.
          p.setLoopCount((no != 1 && no != 0 && no != 4) ? 1 : -1);
          VolumeControl vc = (VolumeControl)p.getControl("VolumeControl");
          if (vc != null) {
        	vc.setLevel(30);
          }
          	
          p.start();
          
          	// These are set only after start succeeds, so a failed start leaves no current player.
          	currentSound = no;
          	player = p;
        } catch (Exception e) {
          try {
            // If createPlayer threw, p is null and the resulting exception is caught here.
            p.close();
          } catch (Exception e1) {}
        } finally {
          try {
            is.close();
          } catch (IOException e) {}
        }
      } else {
        short[] data = (short[])sounds[no];
        try {
          // The three values are passed as note, duration and volume. Tones bypass the shared
          // player, so they can overlap a running sound.
          Manager.playTone(data[0], data[1], data[2]);
        } catch (Exception e) {}
      }
    } catch (Exception e) {}
  }
  
  // Each entry: type byte (4 = sampled data, 5 = tone), its payload,
  // then a count of slot indices that share it, then a trailing short.
  public static final void readSounds(DataInputStream dis) throws IOException {
	// There are always eight slots. A slot index outside 0–7 throws, the catch swallows it, and
	// reading moves on to the next entry.
	sounds = new Object[8];
    int n = dis.readShort();   
    Object o = null;    
    while (n-- > 0) {    	
      try {
         switch (dis.readByte()) {
         	case 4:
         		// The stored length counts only the audio; the extra byte holds the MIME index.
         		byte[] data = new byte[dis.readShort() + 1];
         		dis.readFully(data);
         		o = data;
         		break;
         	case 5:
         		short[] tone = new short[3];
         		tone[0] = dis.readByte();
         		tone[1] = dis.readShort();
         		tone[2] = dis.readByte();
         		o = tone;
         		break;
         	default:
         		// An unknown type byte ends the whole read, leaving any later entries unloaded.
         		return;
         }
         // Every listed index receives the same object, so slots can share one payload.
         for (int count = dis.readShort(); count-- > 0; sounds[dis.readByte()] = o) {}         
         dis.readShort();
      } catch (Exception e) {}
    }
  }

  public final void playerUpdate(Player p, String event, Object eventData) {
	// Looping slots keep their player; one-shot sounds free it on ending. An event from an
	// earlier player leaves the current one alone.
	if (event == PlayerListener.END_OF_MEDIA && p == player && currentSound != 0 && currentSound != 1 && currentSound != 4) {
      try {
        player.deallocate();
      } catch (Exception e) {}
      try {
        player.close();
      } catch (Exception e) {}
      player = null;
      currentSound = -1;
	}
  }
  
  static {
    mimeTypes = new String[] {"midi", "x-wav", "mpeg", "basic", "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb"};
  }
}
