package tw.talmetro.g18sdk.core.util;

import java.math.BigDecimal;

public class BigDecimalHelper {

    /**
     * Numeric text such as "12.5"; anything else throws NumberFormatException.
     */
    public static BigDecimal format(String value) {
        return new BigDecimal(value.trim());
    }

    public static BigDecimal format(double value) {
        return BigDecimal.valueOf(value);
    }

    /**
     * The exact product, without the rounding of double arithmetic.
     */
    public static BigDecimal multiplyOperation(double value1, double value2) {
        return BigDecimal.valueOf(value1).multiply(BigDecimal.valueOf(value2));
    }
}
