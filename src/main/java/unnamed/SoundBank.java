/*
 * Builds three Nokia Sound objects from letter-encoded byte strings when init is called, and plays
 * one by index. init must run before playSound, since sounds stays null until then.
 */
package unnamed;

import com.nokia.mid.sound.Sound;

public class SoundBank {
    public static Sound[] sounds;
    private static int lastSound;

    public static void init() {
        loadSounds();
    }

    private static void loadSounds() {
        sounds = new Sound[3];
        sounds[0] = decodeSound("ACEKDKEFNAAEAAELCCJCMMCBADFACBAFBBICEIDBEFGAJCBAFBBICEIDANEAIEALEAIDALEAIEAJMAIDAJMAIEAKLAIEAOEAIEANEAIDALEAIEALEAAA");
        sounds[1] = decodeSound("ACEKDKEFNAAEAABBCGJCLEDBEDJECLEFBFKAAA");
        sounds[2] = decodeSound("ACEKDKEFNAAEAABHBGJCDEFBBKCEKNAOFALFANFAMFAAAA");

        for(int i = 0; i < sounds.length; ++i) {
            sounds[i].setGain(255);
        }

    }

    private static Sound decodeSound(String encoded) {
        int len = encoded.length() / 2;
        byte[] raw = new byte[len];
        int idx = 0;

        for(int i = 0; i < len; ++i) {
            char hi = encoded.charAt(idx++);
            char lo = encoded.charAt(idx++);
            // Each pair of letters makes one byte: the first letter minus 'A' gives the high four
            // bits and the second the low four, so "BC" gives 18.
            raw[i] = (byte)((hi - 65 << 4) + (lo - 65));
        }

        return new Sound(raw, 1);
    }

    public static void playSound(int id) {
        // id must be 0, 1 or 2.
        sounds[id].play(1);
        lastSound = id;
    }
}
