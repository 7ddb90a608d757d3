/**
 * Stand-in for the paid-SMS billing service. It sends nothing and answers unpaid; only a test's
 * own call may set paid.
 */
public class SmsSender {
	static boolean paid = false;

	public static boolean sendWithRetry(int serviceId) {
		System.out.println("SmsSender: service " + serviceId + (paid ? " paid" : " not paid"));
		return paid;
	}
}
