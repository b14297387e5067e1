/*
 * Application class for the game; all its behaviour is inherited from SplayApplication.
 */
package com.valraren.tienkiemphithien;

import com.valraren.gamesdk.SplayApplication;

public class GameApplication extends SplayApplication {
}
