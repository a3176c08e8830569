/*
 * Keeps a pressed flag for each of 20 key slots, turning device key codes into slots through
 * getKeyIndex. pressOnly and releaseKey take key codes. isPressed reads a slot index directly, so
 * callers pass it slot numbers.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Mapeamento de teclas pressionadas
 *
 */
public class KeyMap {
    /**
     * Indexed by slot; getKeyIndex never returns 5, 15 or 16, so those slots stay false.
     */
    private boolean[] keyStates = new boolean[20];
    public boolean anyPressed;

    public KeyMap() {
    }

    public void releaseAll() {
        int i = 20;

        while (--i >= 0) {
            this.keyStates[i] = false;
        }

        this.anyPressed = false;
    }

    /**
     * Only one key counts as held at a time: all slots are cleared before the new one is set.
     * anyPressed becomes true even for an unmapped code.
     */
    public void pressOnly(int key) {
        for (int i = 0; i < 20; i++) {
            this.keyStates[i] = false;
        }

        this.setKeyState(key, true);
        this.anyPressed = true;
    }

    public void releaseKey(int key) {
        this.setKeyState(key, false);
        // Cleared without checking whether other slots are still set.
        this.anyPressed = false;
    }

    public boolean isPressed(int key) {
        return this.keyStates[key];
    }

    private void setKeyState(int key, boolean state) {
        int idx = getKeyIndex(key);
        if (idx != -1) {
            this.keyStates[idx] = state;
        }
    }

    /**
     * Maps key codes to slots 0–19. Unmapped codes give -1 and are ignored by setKeyState.
     */
    public int getKeyIndex(int key) {
        switch (key) {
            case -10:
                return 18;
            case -7:
                return 17;
            case -6:
                return 4;
            case -5: //confirmar
                return 19;
            case -4: //seta direita
                return 1;
            case -3: //seta esquerda
                return 0;
            case -2: //seta baixo
                return 3;
            case -1: //seta cima
                return 2;
            case Canvas.KEY_NUM1:
                return 6;
            case Canvas.KEY_NUM2:
                return 7;
            case Canvas.KEY_NUM3:
                return 8;
            case Canvas.KEY_NUM4:
                return 9;
            case Canvas.KEY_NUM5:
                return 10;
            case Canvas.KEY_NUM6:
                return 11;
            case Canvas.KEY_NUM7:
                return 12;
            case Canvas.KEY_NUM8:
                return 13;
            case Canvas.KEY_NUM9:
                return 14;
            default:
                return -1;
        }
    }
}
