/*
 * Folds analog axes into a digital button mask: each assignment maps a button index to
 * "AXIS:<id>:POS" or "AXIS:<id>:NEG", and when that axis passes 0.45 in the given direction the
 * button's bit is ORed into pressed.
 */
package com.pelririo.nelkano.platform.android;

import java.util.Map;
import java.util.Set;

final class GamepadAxisMappingResolver {
  private static final float CUSTOM_AXIS_THRESHOLD = 0.45f;

  private GamepadAxisMappingResolver() {}

  interface AxisReader {
    float value(int axis);
  }

  static int resolve(Map<Integer, String> assignments, Set<Integer> reportedButtons,
                      AxisReader axis, int pressed) {
    int resolved = pressed;
    for (Map.Entry<Integer, String> entry : assignments.entrySet()) {
      int targetButton = entry.getKey();
      // A non-null reportedButtons limits mapping to buttons it contains; null allows all.
      if (reportedButtons != null && !reportedButtons.contains(targetButton)) continue;
      String value = entry.getValue();
      if (value == null || !value.startsWith("AXIS:")) continue;
      String[] parts = value.split(":");
      if (parts.length != 3) continue;
      try {
        int axisId = Integer.parseInt(parts[1]);
        if (!"POS".equals(parts[2]) && !"NEG".equals(parts[2])) continue;
        int mask = 1 << targetButton;
        float axisValue = axis.value(axisId);
        // Comparisons are strict: "AXIS:11:NEG" reading -0.6 sets the bit, -0.45 exactly does not;
        // a non-numeric id is skipped by the catch.
        if (("POS".equals(parts[2]) && axisValue > CUSTOM_AXIS_THRESHOLD)
            || ("NEG".equals(parts[2]) && axisValue < -CUSTOM_AXIS_THRESHOLD)) {
          resolved |= mask;
        }
      } catch (NumberFormatException ignored) {}
    }
    return resolved;
  }
}
