package elbelor.cmn;

public class Enums {

    /**
     * Mammogram view position of an image.
     */
    public enum MGViewPosition {
        /**
         * Undefined comes first, so its ordinal is 0.
         */
        Undefined, RCC, LCC, RMLO, LMLO
    }

    /**
     * How an AI result is shown: as a malignancy score, a BI-RADS category, or benign / malignant.
     */
    public enum AIResultDisplayMode {
        Malignancy, BIRADs, BenignMalignant
    }
}
