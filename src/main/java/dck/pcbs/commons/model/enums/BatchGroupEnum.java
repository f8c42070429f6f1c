package dck.pcbs.commons.model.enums;

import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The batch groups: one card and the bank that settles it, by batch group id.
 */
@Getter
@AllArgsConstructor
public enum BatchGroupEnum {
    TAPCASH(1, "BNI"),
    EMONEY(2, "MANDIRI"),
    BRIZZI(3, "BRI"),
    FLAZZ(4, "BCA"),
    JAKCARD(5, "DKI");

    private final int id;
    private final String bankName;

    /**
     * Null for an unknown id, so check before calling getBankName.
     */
    public static BatchGroupEnum getCardEnum(int id) {
        return Arrays.stream(values()).filter(e -> e.id == id).findFirst().orElse(null);
    }

    public static BatchGroupEnum findByBankName(String bankName) {
        // Null for an unknown name; the match is exact and case-sensitive.
        return Arrays.stream(values()).filter(e -> e.bankName.equals(bankName)).findFirst().orElse(null);
    }
}
