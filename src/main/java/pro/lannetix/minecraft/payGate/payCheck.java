/*
 * Timer task whose run only logs a fixed message each time it fires.
 */
package pro.lannetix.minecraft.payGate;

import java.util.TimerTask;
import java.util.logging.Logger;

public class payCheck extends TimerTask {

	public final Logger logger = Logger.getLogger("Minecraft");
	
	public void run() {
		logger.info("Timer works!");
	}
}
