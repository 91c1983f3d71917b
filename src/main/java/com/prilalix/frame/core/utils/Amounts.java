package com.prilalix.frame.core.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 数字
 */
public class Amounts {

    private static BigDecimal HUNDRED = BigDecimal.valueOf(100);

    /**
     * 元转分
     *
     * @param amount       数额元
     * @param roundingMode 舍入模式
     * @return int 数额分
     * @throws ArithmeticException if the result is inexact but the rounding mode is {@code UNNECESSARY}
     * @see BigDecimal#setScale(int, RoundingMode)
     */
    public static int yuanToCent(BigDecimal amount, RoundingMode roundingMode) {
        // The result must fit in an int, at most 2147483647 cents; intValue keeps only the low 32
        // bits of anything larger. For example, 1.23 gives 123.
        return amount.multiply(HUNDRED).setScale(0, roundingMode).intValue();
    }

    /**
     * 元转分，不进行舍入模式
     *
     * @throws ArithmeticException if the result is inexact but the rounding mode is {@code UNNECESSARY}
     */
    public static int yuanToCent(BigDecimal amount) {
        // Any amount with more than two decimals, such as 1.234, throws ArithmeticException.
        return yuanToCent(amount, RoundingMode.UNNECESSARY);
    }

    /**
     * @param amount 分为单位
     * @return BigDecimal类型的元为单位
     */
    public static BigDecimal centToYuan(int amount) {
        // Dividing an int by 100 at scale 2 is always exact, so UNNECESSARY never throws here: 123
        // gives 1.23 and -5 gives -0.05.
        return BigDecimal.valueOf(amount)
            .divide(HUNDRED, 2, RoundingMode.UNNECESSARY);
    }
}
