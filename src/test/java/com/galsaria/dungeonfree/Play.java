package com.galsaria.dungeonfree;

import java.io.File;
import java.nio.file.Files;

import android.os.Build;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/**
 * The start: runs the game in its host and plays a script of steps given by -Dplay (a file or the
 * steps themselves, one per line or separated by ';'). The display is 640x320 unless -Dplay.size=WxH.
 * -Dplay.model=NAME runs it as that device model (e.g. SHIELD).
 * Steps: frames N; tap X Y; down I X Y; move I X Y; up I; key NAME; key2 NAME (second controller); keydown NAME; keyup NAME;
 * button TEXT (clicks that button of the latest dialog); shot NAME (writes target/play/NAME.png). Left out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Play {
	@Test
	public void play() throws Exception {
		String script = System.getProperty("play", "frames 20; shot splash; frames 100; shot cutscene; frames 2000; shot menu");
		File file = new File(script);
		if (file.isFile()) {
			script = new String(Files.readAllBytes(file.toPath()));
		}
		String[] size = System.getProperty("play.size", "640x320").split("x");
		ShadowBuild.setModel(System.getProperty("play.model", Build.MODEL));
		Host host = new Host(Integer.parseInt(size[0]), Integer.parseInt(size[1])).start();
		float[] lastX = new float[com.galsaria.game.ArcadeCanvas.TOUCH_SLOTS], lastY = new float[com.galsaria.game.ArcadeCanvas.TOUCH_SLOTS];
		for (String step : script.split("[;\n]")) {
			String[] w = step.trim().split("\\s+");
			if (w[0].isEmpty() || w[0].startsWith("#")) {
				continue;
			}
			switch (w[0]) {
			case "frames":
				host.frames(Integer.parseInt(w[1]));
				break;
			case "tap":
				host.tap(Float.parseFloat(w[1]), Float.parseFloat(w[2]));
				break;
			case "down":
			case "move": {
				int i = Integer.parseInt(w[1]);
				lastX[i] = Float.parseFloat(w[2]);
				lastY[i] = Float.parseFloat(w[3]);
				if (w[0].equals("down")) {
					host.down(i, lastX[i], lastY[i]);
				} else {
					host.move(i, lastX[i], lastY[i]);
				}
				break;
			}
			case "up": {
				int i = Integer.parseInt(w[1]);
				host.up(i, lastX[i], lastY[i]);
				break;
			}
			case "key":
				host.key(w[1]);
				break;
			case "key2":
				host.key2(w[1]);
				break;
			case "keydown":
				host.sendKey(KeyEvent.ACTION_DOWN, w[1], Host.PAD1);
				break;
			case "keyup":
				host.sendKey(KeyEvent.ACTION_UP, w[1], Host.PAD1);
				break;
			case "button":
				host.clickDialogButton(step.trim().substring(7));
				break;
			case "shot":
				System.out.println("screenshot: " + host.shot(w[1]));
				break;
			default:
				throw new IllegalArgumentException("unknown step: " + step);
			}
			host.idle();
			for (String event : host.takeEvents()) {
				System.out.println(event);
			}
			System.out.println(step.trim() + " -> GameState " + host.state());
		}
	}
}
