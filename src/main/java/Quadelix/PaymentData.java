/*
 * Holds one payment and answers property lookups by string key through getProperty, mixing its own
 * fields with values read from TerminalStore.instance such as the selected provider, the current
 * currency record and feature flags. Store-backed keys re-read the store on every call, so their
 * answers follow the store without this object changing. refresh hands a field name to the
 * inherited fireChange once that field has been updated.
 */
package Quadelix;

import unnamed.DataModel;

/**
 * Amounts are kept as strings, with "0" meaning unset. recordId starts at -1.
 */
public final class PaymentData
        extends DataModel {
    public String paySum = "0";
    public String providerSum = "0";
    public String paymentId = "0";
    public String usdSum = "0";
    public String createdDate = "";
    public String errorText = "";
    int recordId = -1;
    public String transactionId;
    public String phoneNumber;
    /**
     * Status 1 is what cancelable and correctable test, but those keys read
     * TerminalStore.instance.payment rather than this field; "status" and "8" report this field.
     */
    public int status = 0;
    public int serviceId;

    /**
     * Compares the key against each literal in turn with the literal on the left, so a null key
     * matches nothing and falls through to the final null; the first matching key wins.
     */
    protected final Object getProperty(final String s) {
        if ("number".equals(s)) {
            return this.phoneNumber;
        }
        if ("operator".equals(s)) {
            if (TerminalStore.instance.provider == null) {
                return "Быстрый платеж";
            }
            return TerminalStore.instance.provider.name;
        }
        if ("paysum".equals(s)) {
            if ("0".equals(this.paySum)) {
                return "";
            }
            return this.paySum;
        }
        if ("paysums".equals(s)) {
            if ("0".equals(this.paySum)) {
                return "";
            }

            // Integer part of paySum: "150.75" gives "150", and "150" without a dot comes back
            // whole.
            if (this.paySum.indexOf('.') == -1) {
                return this.paySum;
            }
            return this.paySum.substring(0, this.paySum.indexOf('.'));
        }
        if ("paysumd".equals(s)) {
            if ("0".equals(this.paySum)) {
                return "";
            }

            // Fraction part of paySum: "150.75" gives "75", "150" gives "", and "150." also gives
            // "" because substring starts just past the dot.
            if (this.paySum.indexOf('.') == -1) {
                return "";
            }
            return this.paySum.substring(this.paySum.indexOf('.') + 1);
        }
        if ("provsum".equals(s)) {
            if ("0".equals(this.providerSum)) {
                return "";
            }
            return this.providerSum;
        }
        if ("cdate".equals(s)) {
            return this.createdDate;
        }
        if ("withdelim".equals(s)) {
            // withdelim and withoutdelim always return opposite strings for the same
            // splitSumEnabled value.
            if (TerminalStore.instance.splitSumEnabled) {
                return "true";
            }
            return "false";
        }
        if ("withoutdelim".equals(s)) {
            if (!TerminalStore.instance.splitSumEnabled) {
                return "true";
            }
            return "false";
        }
        if ("usecalc".equals(s)) {
            if (TerminalStore.instance.calcEnabled) {
                return "true";
            }
            return "false";
        }
        if ("comissionsum".equals(s)) {
            if ("0".equals(this.paySum)) {
                return "";
            }
            // Commission is paySum minus providerSum, both parsed as doubles: paySum "105" with
            // providerSum "100" gives 5.0, formatted to 2 decimals. A non-numeric value makes
            // parseDouble throw NumberFormatException, and providerSum left at "0" yields the
            // whole paySum.
            return TerminalStore.formatNumber(
                    Double.parseDouble(this.paySum) - Double.parseDouble(this.providerSum), 2);
        }
        if ("usdsum".equals(s)) {
            if ("0".equals(this.usdSum)) {
                return "";
            }
            return this.usdSum;
        }
        if ("currchar".equals(s)) {
            // With no current currency record, "$ " is the fallback symbol, and rate falls back to
            // "0" the same way.
            if (TerminalStore.instance.currentRecord == null) {
                return "$ ";
            }
            return TerminalStore.instance.currentRecord.text;
        }
        if ("rate".equals(s)) {
            if (TerminalStore.instance.currentRecord == null) {
                return "0";
            }
            return String.valueOf(TerminalStore.instance.currentRecord.rateText);
        }
        if ("comission".equals(s)) {
            if (TerminalStore.instance.provider == null) {
                return "0";
            }
            return String.valueOf(TerminalStore.instance.provider.commission);
        }
        if ("error".equals(s)) {
            return this.errorText;
        }
        if ("numeric".equals(s)) {
            // Free text ("any") is allowed only for a selected provider that is not numericOnly;
            // with no provider the numeric-and-phone input type is used.
            if ((TerminalStore.instance.provider != null)
                    && (!TerminalStore.instance.provider.numericOnly)) {
                return "any";
            }
            return "numeric|phonenumber";
        }
        if ("input".equals(s)) {
            if (TerminalStore.instance.provider != null) {
                return TerminalStore.instance.provider.inputLabel;
            }
            return "Номер абонента";
        }
        if ("native".equals(s)) {
            if ((TerminalStore.instance.provider != null) && (TerminalStore.instance.provider.nativeFlow)) {
                return "true";
            }
            return "false";
        }

        if ("maxsize".equals(s)) {
            if (TerminalStore.instance.provider == null) {
                return "9";
            }
            return String.valueOf(TerminalStore.instance.provider.maxLength);
        }
        if ("mask".equals(s)) {
            // A mask is returned only when maskEnabled. Operator code 98 with a number starting
            // "918" uses a three-digit area group instead of the operator mask.
            if (TerminalStore.instance.maskEnabled) {
                if (TerminalStore.instance.provider == null) {
                    return "(**) ***-**-**";
                }
                if ((TerminalStore.instance.provider.code == 98) && (this.phoneNumber != null)
                        && (this.phoneNumber.startsWith("918"))) {
                    return "(***) **-**-**";
                }
                return TerminalStore.instance.provider.mask;
            }
            return "";
        }
        if ("cBalanceenb".equals(s)) {
            // All three must hold: a provider is set, it has balanceEnabled, and the store reports
            // the entered number as valid.
            if ((TerminalStore.instance.provider != null) && (TerminalStore.instance.provider.balanceEnabled)&& (TerminalStore.instance.isPaymentNumberValid()) ) {
                return "true";
            }
            return "false";
        }
        if ("prefix".equals(s)) {
            // A prefix is returned only when the provider lists exactly one; zero or several give
            // null. prefixes must be non-null whenever a provider is set, since its length is read
            // directly.
            if ((TerminalStore.instance.provider != null) && (TerminalStore.instance.provider.prefixes.length == 1)) {
                return TerminalStore.instance.provider.prefixes[0];
            }
            return null;
        }
        if ("dpayenb".equals(s)) {
            // Direct payment is offered only when the store accepts both amount and number; with
            // && short-circuiting, isPaymentNumberValid is not called when the amount check fails.
            if ((TerminalStore.instance.isAmountInRange()) && (TerminalStore.instance.isPaymentNumberValid())) {
                return "true";
            }
            return "false";
        }
        if ("status".equals(s)) {
            return String.valueOf(status);
        }
        if ("cancelable".equals(s)) {
            // Needs status 1 and cancelMode 1 or 3. Both payment and provider are
            // dereferenced without a null check.
            if ((TerminalStore.instance.payment.status == 1) && (((TerminalStore.instance.provider.cancelMode == 1) | (TerminalStore.instance.provider.cancelMode == 3)))) {
                return "true";
            }
            return "false";
        }
        if ("correctable".equals(s)) {
                // Mirrors cancelable with cancelMode 2 or 3, so a provider with cancelMode 3
                // reports both cancelable and correctable for a status-1 payment.
                if ((TerminalStore.instance.payment.status == 1) && (((TerminalStore.instance.provider.cancelMode == 2) | (TerminalStore.instance.provider.cancelMode == 3)))) {
                    return "true";
                }
            return "false";
        }

            // The numeric keys are a second set of names for the same fields. "7" is "true" only
            // when serviceId is 1.
            if ("1".equals(s)) {
            return this.phoneNumber;
        }
        if ("2".equals(s)) {
            return this.paySum;
        }
        if ("3".equals(s)) {
            return this.providerSum;
        }
        if ("5".equals(s)) {
            return this.paymentId;
        }
        if ("8".equals(s)) {
            // The display text for the status code comes from the store, not from this object.
            return TerminalStore.instance.getStatusText(this.status);
        }
        if ("4".equals(s)) {
            return this.usdSum;
        }
        if ("7".equals(s)) {
            if (this.serviceId == 1) {
                return "true";
            }
            return "false";
        }
        // Any key not listed above, including "6", yields null.
        return null;
    }

    /**
     * Callers such as the status update in ResponseThread set the field first and then call this
     * with its name.
     */
    public final void refresh(final String field) {
        fireChange(field);
    }
}
