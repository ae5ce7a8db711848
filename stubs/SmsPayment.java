/*
 * Stand-in for the operator's SMS billing SDK, which does not ship with this project. It sends no
 * message and charges nothing: every payment answers "unpaid". Only test code sets paid.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * The two SDK calls the game makes: pay() for a tier and price, consume() after a reward.
 */
public class SmsPayment {
	/** Answer of pay(); nothing in the game sets it, tests may. */
	static boolean paid = false;

	public static boolean pay(MIDlet midlet, Canvas canvas, String desc, String a, String b, String tier, String c, int price) {
		return paid;
	}

	public static void consume(String code, int n) {
	}
}
