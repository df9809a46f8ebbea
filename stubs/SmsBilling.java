/**
 * Stand-in for the phone's SMS billing service, which cannot be had here. Every payment request
 * is answered unpaid; only a test may set a paid answer, with setAnswer.
 */
public final class SmsBilling {

    private static boolean paid = false;

    public static void setAnswer(boolean answer) {
        paid = answer;
    }

    public static boolean requestPayment(int item) {
        return paid;
    }
}
