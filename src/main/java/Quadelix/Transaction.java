/*
 * Carries one payment's stored fields and turns its status code into a display label. Its string
 * fields start empty rather than null.
 */
package Quadelix;

public final class Transaction
{
    public int serviceId;
    public int status;
    public String account = "";
    public String paymentId = "";
    public String transactionId = "";
    public String errorText = "";
    public String date = "";
    public double amount;
    public double amountNet;
    public double currency;

    public int recordId = -1;

    /**
     * Codes 0, 1, 3, 4, 5, 7 and -1 have fixed labels. Any other code, such as 2 or 6, shows
     * errorText, which stays empty unless it was set.
     */
    public final String getStatusText()
    {
        switch ( this.status )
        {
            case 0:
                return "Проводится";
            case 1:
                return "Проведен";
            case 3:
                return "Поставлен на отмену";
            case 4:
                return "Частично  отменен";
            case 5:
                return "Отменен";
            case 7:
                return "Перепроведен";
            case -1:
                return "Отложен";
            default:
                return this.errorText;
        }
    }
}
