/*
 * Translates Android controller input into the emulator's per-platform button indices:
 * routesToGame decides whether input goes to the game at all, triggers turns analog L2/R2 into
 * bits with hysteresis, and fallback maps a key code to one button index or -1.
 */
package com.pelririo.nelkano.platform.android;

import android.view.KeyEvent;
import android.view.MotionEvent;
import java.util.Arrays;

public final class GamepadButtons {
  public static final int[] CAPTURE_AXES = {
    MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y, MotionEvent.AXIS_X, MotionEvent.AXIS_Y,
    MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ, MotionEvent.AXIS_RX,
    MotionEvent.AXIS_RY, MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER,
    MotionEvent.AXIS_BRAKE, MotionEvent.AXIS_GAS
  };

  private GamepadButtons() {}

  public static boolean routesToGame(boolean mappingEnabled, boolean menuOpen,
                                     boolean drawerOpen, boolean nativeReady, String routePlatform) {
    // routePlatform must be non-null; chip8 input reaches the game even before the native side is
    // ready.
    return mappingEnabled && !menuOpen && !drawerOpen
        && (nativeReady || routePlatform.equals("chip8"));
  }

  public static int triggers(String platform, float l2Axis, float r2Axis,
                             int previousMask) {
    int lButton;
    int rButton;
    if (platform.equals("ps1") || platform.equals("switch")) {
      lButton = 13;
      rButton = 14;
    } else if (Arrays.asList("psp", "gamecube", "gba", "nds", "n3ds", "3ds", "snes")
        .contains(platform)) {
      // Classic/GBA controls are transcribed into dedicated L/R bits, not face buttons.
      lButton = 9;
      rButton = 8;
    } else {
      // Platforms outside both lists get no trigger bits, whatever the axes read.
      return 0;
    }
    int lBit = 1 << lButton;
    int rBit = 1 << rButton;
    // Hysteresis: a trigger already set in previousMask stays pressed down to 0.30 but needs over
    // 0.55 to press, so an l2Axis of 0.4 keeps bit 13 held yet cannot set it fresh.
    float lThreshold = (previousMask & lBit) != 0 ? 0.30f : 0.55f;
    float rThreshold = (previousMask & rBit) != 0 ? 0.30f : 0.55f;
    return (l2Axis > lThreshold ? lBit : 0) | (r2Axis > rThreshold ? rBit : 0);
  }

  public static int fallback(int keyCode, String platform) {
    // On these platforms X and Y get their own indices 11 and 12; elsewhere they double as B (1)
    // and A (0).
    boolean extendedFace = Arrays.asList("nds", "n3ds", "3ds", "ps1", "rpgmaker", "snes",
        "switch", "psp", "gamecube").contains(platform);
    // Only ps1 and switch give L2/R2 separate indices 13 and 14; others fold them into L1/R1's 9
    // and 8, matching triggers.
    boolean dedicatedTriggers = platform.equals("ps1") || platform.equals("switch");
    switch (keyCode) {
      case KeyEvent.KEYCODE_HOME: return 10;
      case KeyEvent.KEYCODE_BACK: return 1;
      case KeyEvent.KEYCODE_ENTER: return 0;
      case KeyEvent.KEYCODE_MENU: return 3;
      case KeyEvent.KEYCODE_BUTTON_A: return 0;
      case KeyEvent.KEYCODE_BUTTON_B: return 1;
      case KeyEvent.KEYCODE_BUTTON_X: return extendedFace ? 11 : 1;
      case KeyEvent.KEYCODE_BUTTON_Y: return extendedFace ? 12 : 0;
      case KeyEvent.KEYCODE_DPAD_UP: return 6;
      case KeyEvent.KEYCODE_DPAD_DOWN: return 7;
      case KeyEvent.KEYCODE_DPAD_LEFT: return 5;
      case KeyEvent.KEYCODE_DPAD_RIGHT: return 4;
      case KeyEvent.KEYCODE_DPAD_CENTER: return 0;
      case KeyEvent.KEYCODE_BUTTON_L1: return 9;
      case KeyEvent.KEYCODE_BUTTON_R1: return 8;
      case KeyEvent.KEYCODE_BUTTON_L2:
        return dedicatedTriggers ? 13 : 9;
      case KeyEvent.KEYCODE_BUTTON_R2:
        return dedicatedTriggers ? 14 : 8;
      case KeyEvent.KEYCODE_BUTTON_THUMBL:
        // Stick clicks map only on ps1, to 15 and 17; other platforms get -1.
        return platform.equals("ps1") ? 15 : -1;
      case KeyEvent.KEYCODE_BUTTON_THUMBR:
        return platform.equals("ps1") ? 17 : -1;
      case KeyEvent.KEYCODE_BUTTON_START: return 3;
      case KeyEvent.KEYCODE_BUTTON_SELECT: return 2;
      case KeyEvent.KEYCODE_BUTTON_MODE: return 10;
      case KeyEvent.KEYCODE_ESCAPE: return 1;
      case KeyEvent.KEYCODE_BUTTON_1: case KeyEvent.KEYCODE_BUTTON_3:
        return 0;
      case KeyEvent.KEYCODE_BUTTON_2: case KeyEvent.KEYCODE_BUTTON_4:
        return 1;
      // -1 tells the caller the key maps to no button.
      default: return -1;
    }
  }
}
