/*
 * Persists terminal state in MIDP record stores and exposes it to the UI as a DataModel whose keys
 * are answered by getProperty. Settings live as one record in "DBsettings", while payments,
 * deferred payments, mail, currencies, groups and operators each have their own store, read into
 * named lists through addItem and written through serialize/deserialize pairs that must keep the
 * same field order. Most methods take their input from shared fields (payment, currentRecord,
 * provider, group, newsMail) rather than parameters: a caller sets the field, then calls the
 * method, which often nulls it afterwards. Every persistence method shares the single store
 * handle, opening it with openStore and releasing it with closeStore before another store is
 * opened. The amount methods derive pay, provider and converted sums from the selected operator's
 * commission percentage and the currency's rate, then refresh the payment's bound keys.
 */
package Quadelix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import ISIMUI.core.UIManager;
import unnamed.DataModel;
import unnamed.ItemList;
import unnamed.ListNode;

/**
 * Keeps terminal settings, payments, mail, currencies, groups and operators in record stores.
 */
public final class TerminalStore extends DataModel {

    /**
     * The one handle that openStore replaces and closeStore closes; each persistence method opens,
     * uses and closes it within the same call.
     */
    private RecordStore store;
    /**
     * Shared instance; the amount methods read provider and currentRecord through instance rather than
     * through this.
     */
    public static TerminalStore instance = new TerminalStore();

    /**
     * login through pin, together with terminalId, the limits, the flags, lastSyncTime, the
     * traffic counters and fontSize, make up the single settings record, in the order fixed by
     * serializeSettings.
     */
    public String login = "";
    public String password = "";
    public long trafficIn = 0L;
    public long trafficOut = 0L;
    public String pin = "-1";

    /**
     * maxPayments caps how many records savePayment keeps in DBpayments; pageSize is the divisor
     * for the page count behind the "t" and "navvisible" keys, so it must not be 0.
     */
    public int maxPayments = 100;
    public int pageSize = 100;

    /**
     * Kept as text; getProperty shows it as an empty string when it is exactly "0".
     */
    public String mailCount = "0";
    public boolean splitSumEnabled = true;

    public boolean quickPayment;

    public boolean calcEnabled = true;
    /**
     * Set to the payments list size by loadPayments and deletePayment, but loadMail sets it to the
     * mail list size; hasPayments, tc and the page count all read it.
     */
    public int recordCount;
    public int pageNumber;

    /**
     * total1 is the sum of paySum over loaded payments and is adjusted by deletePayment; total2 to
     * total4 change only through setTotal, and loadPayments resets total1 to total3 but not
     * total4.
     */
    public double total1;
    private double total2;
    private double total3;
    private double total4;
    public long lastSyncTime;

    public int fontSize = 2;

    public String notice;

    /**
     * Saved and restored with the settings record, so a stored value replaces this default; the
     * text carries two numbered placeholders.
     */
    public String aboutHtml = "Sample (TM) Java Терминал <br />версия: {0} <br />ID Терминала: {1} <br /><br />(c) 2011 ООО-Образец <br />Все права защищены. <br /><br />По всем вопросам <br />обращаться по телефону: <br /><br /><b>(00) 000-00-00</b>";

    int menuVersion = 1;

    /**
     * The payment being worked on; serializePayment and deserializePayment read and write through
     * this field, and most save and load methods set it to null when done.
     */
    public PaymentData payment;

    /**
     * Shared by the currency and mail code; the amount methods divide by its rateText, so it must
     * hold the selected operator's currency whenever provider is set.
     */
    public ResultRecord currentRecord;

    /**
     * The selected operator; setOperator changes it and the number and amount checks read its
     * limits and prefixes.
     */
    public Provider provider;
    public ListItem group;
    /**
     * The mail record flagged as news, reported through the "cninfo" and "news" keys and set by
     * saveMail and reloadMail.
     */
    public ResultRecord newsMail;
    public int terminalId;

    boolean maskEnabled = true;

    /**
     * Filled by loadOperatorList and searched by selectOperatorByPrefix; slots for records that
     * failed to parse stay null.
     */
    public Provider[] providers;

    // Values for the keys bound to the UI.
    protected final Object getProperty(String key) {

        // Flags are returned as the strings "true" and "false", not as Boolean objects; any key
        // not handled below yields null.
        if ("hasDPayments".equals(key)) {
			// Counts the loaded "dpayments" list, not the record store, so it reflects only what
			// loadDpayments and removeDpayment have done.
			if (getCount("dpayments") == 0) {
				return "false";
			} else {
				return "true";
			}
		}
		if ("hasPayments".equals(key)) {
			// recordCount may hold the mail count if loadMail ran after loadPayments.
			if (recordCount == 0) {
				return "false";
			} else {
				return "true";
			}
		}
		if ("termid".equals(key)) {
			// A terminalId of 0 or below, such as before any settings are loaded, is shown as
			// blank.
			if (terminalId > 0) {
				return String.valueOf(terminalId);
			} else {
				return "";
			}
		}
		if ("login".equals(key)) {
            if (login != null) {
                return login;
            } else {
                return "";
            }
        }
		// The three traffic keys go through formatTraffic; "trafficall" sums the two counters
		// before scaling.
		if ("trafficin".equals(key)) return formatTraffic(trafficIn);
		if ("trafficout".equals(key)) return formatTraffic(trafficOut);
		if ("trafficall".equals(key)) return formatTraffic(trafficIn + trafficOut);

		if ("cninfo".equals(key)) {
			if (newsMail != null) {
				return "true";
			} else {
				return "false";
			}
		}
		if ("news".equals(key)) {
			if (newsMail != null) {
				return newsMail.text;
			} else {
				return "";
			}
		}
		if ("fontSize".equals(key)) {
			return String.valueOf(fontSize);
		}
		if ("mailc".equals(key)) {
			if ("0".equals(mailCount)) {
				return "";
			} else {
				return mailCount;
			}
		}
		if ("p".equals(key)) {
			return String.valueOf(pageNumber);
		}
		if ("t".equals(key)) {
			// Page count is the ceiling of recordCount / pageSize: 250 records with pageSize 100
			// give 2 + 1 = 3 pages.
			return String.valueOf(recordCount / pageSize + (recordCount % pageSize > 0 ? 1 : 0));
		}
		if ("tc".equals(key)) {
			return String.valueOf(recordCount);
		}

		if ("navvisible".equals(key)) {
			// Same page count as "t"; 100 records with pageSize 100 give exactly 1 page, so
			// navigation stays hidden.
			if ((recordCount / pageSize + (recordCount % pageSize > 0 ? 1 : 0)) > 1) {
				return "true";
			} else {
				return "false";
			}
		}
		if ("hasMail".equals(key)) {
			if (getCount("mail") == 0) {
				return "false";
			} else {
				return "true";
			}
		}
		if ("maxc".equals(key)) {
			return Integer.toString(maxPayments);
		}
		if ("maxr".equals(key)) {
			return Integer.toString(pageSize);
		}
		if ("ts1".equals(key)) {
			// Only ts1 is rounded through formatNumber; ts2 to ts4 use the raw Double.toString
			// form.
			return formatNumber(total1, 2);
		}
		if ("ts2".equals(key)) {
			return Double.toString(total2);
		}
		if ("ts3".equals(key)) {
			return Double.toString(total3);
		}
		if ("ts4".equals(key)) {
			return Double.toString(total4);
		}
		return null;

    }


    /**
     * Chooses the unit from the absolute value with binary steps, so negative counters scale like
     * positive ones: 1536 becomes 1.5 and "kb". Values of 1099511627776 or more are not divided
     * and get an empty unit.
     */
    private String formatTraffic(long bytes) {
        long abs = Math.abs(bytes);
        double value = bytes;
        String units = "";
        if (abs < 1024L) {
            units = "b";
        } else if (abs < 1048576L) {
            value /= 1024.0;
            units = "kb";
        } else if (abs < 1073741824L) {
            value /= 1048576.0;
            units = "mb";
        } else if (abs < 1099511627776L) {
            value /= 1073741824.0;
            units = "gb";
        }
        return formatNumber(value, 2) + " " + units;
    }


    /**
     * Returns true only when the settings record was read; an empty store and a store error both
     * give false. Record ID 1 is the first ID a new record store assigns, and saveSettings keeps
     * the settings there.
     */
    public final boolean loadSettings() {
        try {
            openStore("DBsettings");
            if (store.getNumRecords() <= 0) {
                closeStore();
                return false;
            }
            // The result of deserializeSettings is not checked: a short record sets the fields it
            // holds, leaves the rest at their earlier values and still returns true.
            deserializeSettings(store.getRecord(1));
            closeStore();
            return true;
        } catch (RecordStoreException ex) {
        }
        return false;
    }
    private void closeStore(){
        try {
            store.closeRecordStore();
        } catch (RecordStoreException ex1) {}
    }

     /**
      * Overwrites record 1 once the store has any record and adds it otherwise, so the store holds
      * a single settings record.
      */
     public final void saveSettings() {
        byte[] record;
        try {
            openStore("DBsettings");
            record = serializeSettings();
            if (store.getNumRecords() > 0) {
                store.setRecord(1, record, 0, record.length);
            } else {
                store.addRecord(record, 0, record.length);
            }
			closeStore();
        } catch (RecordStoreException ex) {
            ex.toString();
            closeStore();
        }
    }

	/**
	 * This write order is the record layout; deserializeSettings reads the same sequence, so a
	 * field must be added or moved in both, and records already stored keep the layout they were
	 * written with.
	 */
	private byte[] serializeSettings() {
		ByteArrayOutputStream bstr = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bstr);


		try {
			dos.writeUTF(login);
			dos.writeUTF(password);
			dos.writeUTF(aboutHtml);
			dos.writeUTF(mailCount);
			dos.writeUTF(pin);
			dos.writeInt(terminalId);
			dos.writeInt(maxPayments);
			dos.writeInt(pageSize);

			dos.writeInt(menuVersion);
			dos.writeBoolean(maskEnabled);
			dos.writeBoolean(splitSumEnabled);
			dos.writeBoolean(calcEnabled);

			dos.writeLong(lastSyncTime);
			dos.writeLong(trafficIn);
			dos.writeLong(trafficOut);
			dos.writeInt(fontSize);

			return bstr.toByteArray();

		} catch (IOException ioe) {
			return null;
		}
	}
		private boolean deserializeSettings(byte[] record) {
		ByteArrayInputStream bstr = new ByteArrayInputStream(record);
		DataInputStream dis = new DataInputStream(bstr);
		try {

			login = dis.readUTF();
			password = dis.readUTF();
			aboutHtml = dis.readUTF();
			mailCount = dis.readUTF();
			pin = dis.readUTF();
			terminalId = dis.readInt();
			maxPayments = dis.readInt();
			pageSize = dis.readInt();

			menuVersion = dis.readInt();
			maskEnabled = dis.readBoolean();
			splitSumEnabled = dis.readBoolean();
			calcEnabled = dis.readBoolean();
			lastSyncTime = dis.readLong();
			trafficIn = dis.readLong();
			trafficOut = dis.readLong();
			fontSize = dis.readInt();
			return true;
		} catch (IOException ioe) {
			return false;
		}
	}

	/**
	 * Writes currentRecord as a currency; flag is the ID that findCurrency compares against an
	 * operator's currencyId, and rateText is the divisor used by the amount methods.
	 */
	private byte[] serializeCurrency() {
		ByteArrayOutputStream bstr = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bstr);
		try {
			dos.writeInt(currentRecord.flag);
			dos.writeUTF(currentRecord.name);
			dos.writeUTF(currentRecord.text);
			dos.writeUTF(currentRecord.rateText);
			return bstr.toByteArray();
		} catch (IOException ioe) {
			return null;
		}
	}

	/**
	 * Static and parameterised, unlike the other serializers, so it can write either currentRecord
	 * or newsMail.
	 */
	private static byte[] serializeMail(ResultRecord mail) {
		ByteArrayOutputStream bstr = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bstr);
		try {

			dos.writeInt(mail.flag);
			dos.writeUTF(mail.name);
			dos.writeUTF(mail.text);
			dos.writeBoolean(mail.news);


			return bstr.toByteArray();

		} catch (IOException ioe) {
			return null;
		}
	}
	/**
	 * Fills the existing currentRecord, so callers must create it first; returns false if the
	 * record ends early.
	 */
	private boolean deserializeCurrency(byte[] record) {
		ByteArrayInputStream bstr = new ByteArrayInputStream(record);
		DataInputStream dis = new DataInputStream(bstr);
		try {
			currentRecord.flag = dis.readInt();
			currentRecord.name = dis.readUTF();
			currentRecord.text = dis.readUTF();
			currentRecord.rateText = dis.readUTF();

			return true;
		} catch (IOException ioe) {
			return false;
		}
	}


	/**
	 * Fills the record passed in, so loadMail and reloadMail can deserialize into different
	 * targets.
	 */
	public static boolean deserializeMail(byte[] record, ResultRecord mail) {
		ByteArrayInputStream bstr = new ByteArrayInputStream(record);
		DataInputStream dis = new DataInputStream(bstr);
		try {
			mail.flag = dis.readInt();
			mail.name = dis.readUTF();
			mail.text = dis.readUTF();
			mail.news = dis.readBoolean();

			return true;
		} catch (IOException ioe) {
			return false;
		}
	}

    /**
     * All amounts and the date are kept as strings; the ten fields are read back in this order by
     * deserializePayment.
     */
    private byte[] serializePayment() {
        ByteArrayOutputStream bstr = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bstr);
        try {
            dos.writeUTF(payment.transactionId);
            dos.writeUTF(payment.paymentId);
            dos.writeUTF(payment.phoneNumber);
            dos.writeUTF(payment.errorText);
            dos.writeUTF(payment.paySum);
            dos.writeUTF(payment.providerSum);
            dos.writeUTF(payment.usdSum);
            dos.writeUTF(payment.createdDate);
            dos.writeInt(payment.serviceId);
            dos.writeInt(payment.status);
            return bstr.toByteArray();

        } catch (IOException ioe) {
            return null;
        }
    }



    /**
     * Writes into the payment field, which the caller must have set to a fresh object.
     */
    private boolean deserializePayment(byte[] record) {
        ByteArrayInputStream bstr = new ByteArrayInputStream(record);
        DataInputStream dis = new DataInputStream(bstr);
        try {
            payment.transactionId = dis.readUTF();
            payment.paymentId = dis.readUTF();
            payment.phoneNumber = dis.readUTF();
            payment.errorText = dis.readUTF();
            payment.paySum = dis.readUTF();
            payment.providerSum = dis.readUTF();
            payment.usdSum = dis.readUTF();
            payment.createdDate = dis.readUTF();
            payment.serviceId = dis.readInt();
            payment.status = dis.readInt();
            return true;
        } catch (IOException ioe) {
            return false;
        }
    }


    /**
     * Reads every deferred payment into the "dpayments" list, deleting records that fail to parse,
     * then fires hasDPayments so the UI can show or hide the list.
     */
    public final void loadDpayments() {
        try {
            openStore("DBdpayments");
            RecordEnumeration re = store.enumerateRecords(null, null, true);
            int recordID = 0;
            while (re.hasNextElement()) {
                recordID = re.nextRecordId();
                byte[] record = store.getRecord(recordID);
                // A new object for each record, because every parsed payment is kept as its own
                // list item.
                payment = new PaymentData();
                if (deserializePayment(record)) {
                    // The record ID becomes recordId, which removeDpayment later uses to delete the
                    // record.
                    payment.recordId = recordID;
                    addItem("dpayments", payment);
                } else {
                    store.deleteRecord(recordID);
                }
            }
            // Cleared so the last loaded record is not taken for the payment being edited.
            payment = null;
            fireChange("hasDPayments");

            closeStore();

        } catch (RecordStoreException ex) {
        }
    }

    /**
     * Marks the payment with status -1, which getStatusText reports as deferred, and appends it;
     * the "dpayments" list and the payment's recordId are not updated here.
     */
    public final void saveDpayment() {
        payment.status = -1;
        byte[] record = serializePayment();
        try {
            openStore("DBdpayments");
            store.addRecord(record, 0, record.length);
            payment = null;
            closeStore();
        } catch (RecordStoreException ex) {
        }
    }


    /**
     * Rebuilds the payments list and total1 from DBpayments; records that fail to parse are
     * deleted.
     */
    public final void loadPayments() {
        try {
            total2 = total3 = total1 = 0;

            openStore("DBpayments");

            RecordEnumeration re = store.enumerateRecords(null, null, true);
            int recordId = 0;
            while (re.hasNextElement()) {
                recordId = re.nextRecordId();
                byte[] record = store.getRecord(recordId);
                payment = new PaymentData();
                if (deserializePayment(record)) {
                    payment.recordId = recordId;

                    // paySum must parse as a double; otherwise the NumberFormatException ends the
                    // whole load at the outer catch, so later records are not added and
                    // recordCount is not updated.
                    total1 += Double.parseDouble(payment.paySum);
                    addItem("payments", payment);
                } else {
                    store.deleteRecord(recordId);
                }
            }
            payment = null;
            recordCount = getCount("payments");
            closeStore();

        } catch (NumberFormatException ex) {
        } catch (RecordStoreException ex) {
        }

    }

    /**
     * Stores the payment with status 0, which getPaymentIds and applyPaymentStatuses treat as
     * awaiting a result, then trims the store back to maxPayments.
     */
    public final void savePayment() {
        payment.status = 0;
        byte[] record = serializePayment();
        try {
            openStore("DBpayments");
            store.addRecord(record, 0, record.length);


            int storeSize = store.getNumRecords();
            if (storeSize > maxPayments) {
                RecordEnumeration re = store.enumerateRecords(null, null, true);
                // Recounted after the add: with maxPayments 100 and 101 records, excess is 1 and
                // one record is deleted walking the enumeration backwards.
                int excess = store.getNumRecords() - maxPayments;
                while (re.hasPreviousElement()) {
                    if (excess == 0) break;
                    int recordId = re.previousRecordId();
                    store.deleteRecord(recordId);
                    excess--;
                }
            }
            payment = null;
            closeStore();
        } catch (RecordStoreException ex) {
        }
    }

	/**
	 * Appends currentRecord and stores its new record ID so deleteMail and updateMail can find it.
	 * A news record becomes newsMail instead of joining the "mail" list; only in that branch is
	 * currentRecord cleared.
	 */
	public final void saveMail() {
		byte[] record = serializeMail(currentRecord);
		try {
			openStore("DBmail");
			int recordId = store.addRecord(record, 0, record.length);
			currentRecord.recordId = recordId;

			if (currentRecord.news) {
				newsMail = currentRecord;
				fireChange("cninfo");
				fireChange("news");
				currentRecord = null;
			} else {
				addItem("mail", currentRecord);
				fireChange("hasMail");
			}

			int storeSize = store.getNumRecords();
			// The mail store is capped at 50 records: with 53, excess is 3 and the first three
			// records of the enumeration are deleted.
			if (storeSize > 50) {
				RecordEnumeration re = store.enumerateRecords(null, null, true);
				int excess = store.getNumRecords() - 50;
				while (re.hasNextElement()) {
					if (excess == 0) break;
					int recId = re.nextRecordId();
					store.deleteRecord(recId);
					excess--;
				}
			}

			closeStore();
		} catch (RecordStoreException ex) {
		}
	}

	/**
	 * Fills the "mail" list from every record, news items included, deleting records that fail to
	 * parse, and sets recordCount to the mail count.
	 */
	public final void loadMail() {
		try {
			openStore("DBmail");
			RecordEnumeration re = store.enumerateRecords(null, null, true);
			int recordID = 0;
			while (re.hasNextElement()) {
				recordID = re.nextRecordId();
				byte[] record = store.getRecord(recordID);
				currentRecord = new ResultRecord();
				if (deserializeMail(record, currentRecord)) {
					currentRecord.recordId = recordID;
					addItem("mail", currentRecord);
				} else {
					store.deleteRecord(recordID);
				}
				currentRecord = null;
			}


			recordCount = getCount("mail");
			closeStore();

		} catch (RecordStoreException ex) {
		}
	}


    /**
     * Creates the store when it does not exist; a failure is swallowed and leaves the store field
     * unchanged.
     */
    private void openStore(String name) {
        try {
            store = RecordStore.openRecordStore(name, true);
        } catch (RecordStoreException ex) {
        }

    }

    /**
     * payment must be the deferred payment taken from the list; a recordId of -1 means it was
     * never stored, and then neither the store nor the list changes.
     */
    public final void removeDpayment() {
        if (payment.recordId != -1) {
            try {
                openStore("DBdpayments");
                store.deleteRecord(payment.recordId);
                removeItem("dpayments", payment);
                fireChange("hasDPayments");
                fireChange("isNodPayments");
                fireChange("dpayments");
                closeStore();
            } catch (RecordStoreException rsnfe) {}
        }
    }


    /**
     * Fills the "currency" list; unlike the other loaders it does not copy the record ID into the
     * item.
     */
    public final void loadCurrencies() {
        try {
            openStore("DBcurrency");
            RecordEnumeration re = store.enumerateRecords(null, null, true);
            while (re.hasNextElement()) {
                int recordId = re.nextRecordId();
                byte[] record = store.getRecord(recordId);
                currentRecord = new ResultRecord();
                if (deserializeCurrency(record)) {
                    addItem("currency", currentRecord);
                } else {
                    store.deleteRecord(recordId);
                }
                currentRecord = null;
            }

            closeStore();
        } catch (RecordStoreException ex) {

        }
    }

    /**
     * Appends currentRecord as a currency and clears it; the result is true even when the add
     * fails.
     */
    public final boolean saveCurrency() {
        openStore("DBcurrency");
        byte[] record = serializeCurrency();
        try {
            store.addRecord(record, 0, record.length);
        } catch (RecordStoreException ex) {
        }
        currentRecord = null;
        closeStore();
        return true;
    }


    /**
     * Closes the shared handle first, since a record store cannot be deleted while open.
     * listRecordStores returns null when the suite has no stores, and the name is deleted only if
     * it is listed.
     */
    public final void deleteStore(String name) {
        closeStore();
        String[] list;
        if ((list = RecordStore.listRecordStores()) != null) {
            for (int i = list.length - 1; i >= 0; i--) {
                if (list[i].equals(name)) {
                    try {
                        RecordStore.deleteRecordStore(name);
                    } catch (RecordStoreException ex) {
                    }
                }
            }
        }
    }

     /**
      * Linear scan of DBcurrency for the first record whose flag equals currencyId; returns null
      * when none matches. currentRecord is overwritten as a side effect.
      */
     private ResultRecord findCurrency(int currencyId) {
        currentRecord = null;
        try {
            openStore("DBcurrency");
            RecordEnumeration re = store.enumerateRecords(null, null, true);
            while (re.hasNextElement()) {
                int recordId = re.nextRecordId();
                byte[] record = store.getRecord(recordId);
                currentRecord = new ResultRecord();
                if (!deserializeCurrency(record)) {
                    store.deleteRecord(recordId);
                }
                if (currentRecord.flag == currencyId) {
                    closeStore();
                    return currentRecord;
                }

            }
            closeStore();
        } catch (RecordStoreException ex) {
        }
        return null;
    }


	/**
	 * Clears "groups" first so repeated loads do not duplicate entries, then selects the first
	 * item.
	 */
	public final void loadGroups(boolean withQuickPayment) {
		try {
			clearList("groups");
			openStore("DBgroup");
			RecordEnumeration re = store.enumerateRecords(null, null, true);
			while (re.hasNextElement()) {
				int recordId = re.nextRecordId();
				byte[] record = store.getRecord(recordId);
				group = new ListItem();
				if (deserializeGroup(record)) {
					// With withQuickPayment false, group 0 is left out.
					if (withQuickPayment) {
						addItem("groups", group);
					} else if (group.code != 0) {
						addItem("groups", group);
					}
				} else {
					store.deleteRecord(recordId);
				}
				group = null;
			}
			selectItem("groups", 0);
			closeStore();
		} catch (RecordStoreException ex) {
		}
	}

	public final boolean loadGroupOperators() {
		try {
			openStore("DBoperator");
			// Only operators matching the selected group's code are read, so group must be
			// set. recordId keeps the record ID that saveAllOperators writes back to.
			RecordEnumeration recordEnumeration = store.enumerateRecords(new ProviderRecordFilter(group.code, false), null, true);
			int recId;
			// Walks the filtered enumeration from its end, adding each parsed operator to
			// "operators" and deleting records that fail to parse.
			while (recordEnumeration.hasPreviousElement()) {
				recId = recordEnumeration.previousRecordId();
				byte[] bytes = store.getRecord(recId);
				provider = new Provider();
				if (deserializeOperator(bytes)) {
					provider.recordId = recId;
					addItem("operators", provider);
				} else {
					store.deleteRecord(recId);
				}
			}
			provider = null;
			closeStore();
			selectItem("operators", 0);
			return true;
		} catch (RecordStoreException ex) {
		}
		return false;

	}


	/**
	 * Appends one group record; group is cleared in the finally block even if the add fails.
	 */
	public final void addGroup(String name, String code) {
		openStore("DBgroup");
		group = new ListItem();
		group.name = name;
		// code must parse as an int, or NumberFormatException is thrown before anything is
		// written.
		group.code = Integer.parseInt(code);

		byte[] record = serializeGroup();

		try {
			store.addRecord(record, 0, record.length);
		} catch (RecordStoreException ex) {
		} finally {
			group = null;
			closeStore();
		}

	}


	/**
	 * Name then code, the same order deserializeGroup reads.
	 */
	private byte[] serializeGroup() {
		ByteArrayOutputStream bstr = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bstr);
		try {
			dos.writeUTF(group.name);
			dos.writeInt(group.code);
			return bstr.toByteArray();
		} catch (IOException ioe) {
			return null;
		}
	}

	private boolean deserializeGroup(byte[] record) {
		ByteArrayInputStream bstr = new ByteArrayInputStream(record);
		DataInputStream dis = new DataInputStream(bstr);
		try {
			group.name = dis.readUTF();
			group.code = dis.readInt();
			return true;
		} catch (IOException ioe) {
			return false;
		}
	}


	public final String getPaymentIds() {
		String ids = null;
		PaymentData p;
		if (getCount("payments") > 0) {
            ItemList list = getList("payments");
            ListNode t = list.first();
			while (t != null) {
				p = (PaymentData) t;
				// Only payments with status 0 or 3 are reported, by their paymentId. The result is
				// null when there are none, otherwise comma-joined, for example "11,12".
				if (p.status == 0 || p.status == 3) {
					if (ids == null) {
						ids = p.paymentId;
					} else {
						ids = ids + "," + p.paymentId;
					}
				}
                t = t.next();
			}
		}
		return ids;
	}


	/**
	 * total must parse as a double; an id outside 1 to 4 is ignored.
	 */
	public final void setTotal(String total, int id) {
		if (id == 1) {
			total1 = Double.parseDouble(total);
		} else if (id == 2) {
			total2 = Double.parseDouble(total);
		} else if (id == 3) {
			total3 = Double.parseDouble(total);
		} else if (id == 4) {
			total4 = Double.parseDouble(total);
		}
	}


	/**
	 * Adds the current payment to the "sResult" list in memory only; nothing is written to a
	 * store.
	 */
	public final void saveResult() {
		addItem("sResult", payment);
	}


	// Writes the current payment into the record of the given one.
	public final void updatePayment(PaymentData payment) {
		// The bytes come from the payment field, not the parameter; the parameter only supplies
		// the record ID, so callers must point the field at the same object first. A recordId of -1
		// means the payment was never stored, and then nothing is written.
		try {
			if (payment.recordId != -1) {
				openStore("DBpayments");
				byte[] record = serializePayment();
				store.setRecord(payment.recordId, record, 0, record.length);
				closeStore();
			}
		} catch (RecordStoreException ex) {
		}
	}

	/**
	 * The mail leaves the list before the store is touched. If it was also the news item, newsMail
	 * is cleared and reloadMail runs after closeStore so it can open the store again and pick the
	 * next news record the filter passes.
	 */
	public final void deleteMail() {
		removeItem("mail", currentRecord);
		if (currentRecord.recordId != -1) {
			try {
				openStore("DBmail");
				store.deleteRecord(currentRecord.recordId);
				closeStore();
				if (newsMail != null && (newsMail.recordId == currentRecord.recordId)) {
					newsMail = null;
					fireChange("cninfo");
					fireChange("news");
					reloadMail();
				}
			} catch (RecordStoreException ex) {
			}
		}
		// Fired in every case, so the UI updates even when the mail was never stored.
		fireChange("hasMail");
	}

	/**
	 * Rewrites currentRecord at its record ID, which must come from saveMail or loadMail. If it is
	 * the current news item, newsMail is cleared and reloaded so the news keys show the stored
	 * state.
	 */
	public final void updateMail() {
		try {
			openStore("DBmail");
			byte[] record = serializeMail(currentRecord);
			store.setRecord(currentRecord.recordId, record, 0, record.length);
			closeStore();
			if (newsMail != null && (newsMail.recordId == currentRecord.recordId)) {
				newsMail = null;
				fireChange("cninfo");
				fireChange("news");
				reloadMail();
		}
		} catch (RecordStoreException ex) {
		}
	}

	/**
	 * Writes newsMail back to its record and then clears it without firing the news keys.
	 */
	public final void updateNewsMail() {
		try {
			openStore("DBmail");
			byte[] record = serializeMail(newsMail);
			store.setRecord(newsMail.recordId, record, 0, record.length);
			newsMail = null;
			closeStore();

		} catch (RecordStoreException ex) {
		}
	}

	/**
	 * Public entry to the protected fireChange so other classes can refresh a bound key.
	 */
	public final void notifyChange(String key) {
		fireChange(key);
	}


	public final void deletePayment(PaymentData payment) {
		// The payment leaves the list first, so unsaved payments (recordId -1) still disappear.
		// Stored ones are also subtracted from total1 and the counters.
		removeItem("payments", payment);
		if (payment.recordId != -1) {
			try {
				openStore("DBpayments");
				store.deleteRecord(payment.recordId);
				recordCount = getCount("payments");
				fireChange("tc");
				// paySum must parse as a double or total1 and the later notifications are skipped
				// by the catch.
				total1 -= Double.parseDouble(payment.paySum);
				fireChange("ts1");
				fireChange("hasPayments");
				closeStore();
			} catch (NumberFormatException ex) {
			} catch (RecordStoreException ex) {
			}
		}

	}

	/**
	 * Changes the commission only in memory; saveAllOperators writes the listed operators back.
	 */
	public final void setCommissionOfListed(String commission) {
		if (getCount("operators") > 0) {
        	ItemList list = getList("operators");
        	ListNode t = list.first();
			while (t != null) {
				((Provider) t).commission = commission;
                t = t.next();
			}
		}
	}

	/**
	 * Seven strings, seven ints and four booleans, in the order deserializeOperator reads them;
	 * prefixes is not written.
	 */
	private byte[] serializeOperator() {
		ByteArrayOutputStream bstr = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bstr);
		try {
			dos.writeUTF(provider.name);// string
			dos.writeUTF(provider.prefixList);// string
			dos.writeUTF(provider.inputLabel);//string
			dos.writeUTF(provider.maxAmount);// string
			dos.writeUTF(provider.minAmount);// string
			dos.writeUTF(provider.commission);
			dos.writeUTF(provider.mask);// string
			dos.writeInt(provider.code);// int
			dos.writeInt(provider.groupId);// int
			dos.writeInt(provider.maxLength);// int
			dos.writeInt(provider.minLength);
			dos.writeInt(provider.currencyId);
			dos.writeInt(provider.rank);
			dos.writeInt(provider.cancelMode);
			dos.writeBoolean(provider.numericOnly);//bool
			dos.writeBoolean(provider.balanceEnabled);//bool
			dos.writeBoolean(provider.quickPayment);// bool
			dos.writeBoolean(provider.nativeFlow);// bool
			// Closing a ByteArrayOutputStream has no effect on its contents, so toByteArray still
			// returns every written byte.
			dos.close();
			bstr.close();
			return bstr.toByteArray();
		} catch (IOException ioe) {
			return null;
		}
	}

	/**
	 * Fills the provider field, which the caller must have set to a fresh Provider. EOFException
	 * is a subclass of IOException, so a truncated record gives false through either catch.
	 */
	public final boolean deserializeOperator(byte[] record) {
		ByteArrayInputStream bstr = new ByteArrayInputStream(record);
		DataInputStream dis = new DataInputStream(bstr);
		try {
			provider.name = dis.readUTF();
			provider.prefixList = dis.readUTF();
			provider.inputLabel = dis.readUTF();
			provider.maxAmount = dis.readUTF();
			provider.minAmount = dis.readUTF();
			provider.commission = dis.readUTF();
			provider.mask = dis.readUTF();
			provider.code = dis.readInt();
			provider.groupId = dis.readInt();
			provider.maxLength = dis.readInt();
			provider.minLength = dis.readInt();
			provider.currencyId = dis.readInt();
			provider.rank = dis.readInt();
			provider.cancelMode = dis.readInt();
			provider.numericOnly = dis.readBoolean();
			provider.balanceEnabled = dis.readBoolean();
			provider.quickPayment = dis.readBoolean();
			provider.nativeFlow = dis.readBoolean();
			// prefixes is derived from prefixList on every read and is never stored itself.
			provider.prefixes = splitPrefixes(provider.prefixList);
			dis.close();
			bstr.close();
			return true;
		} catch (EOFException eofe) {
			return false;
		} catch (IOException ioe) {
			return false;
		}
	}

    /**
     * Rewrites every operator record with the new commission, keeping each record ID. The
     * enumeration is not kept updated, which is enough because records are only replaced, never
     * added or removed.
     */
    public final void setCommissionOfAll(String commission) {
    	try {
			openStore("DBoperator");
			RecordEnumeration re = store.enumerateRecords(null, null, false);

			int recordId = 0;
			while (re.hasPreviousElement()) {
				recordId = re.previousRecordId();
				byte[] record = store.getRecord(recordId);
				provider = new Provider();
				deserializeOperator(record);
				provider.recordId = recordId;
				System.out.print(provider.commission);
				provider.commission = commission;
				System.out.print(provider.name);
				byte[] bytes = serializeOperator();
				store.setRecord(recordId, bytes, 0, bytes.length);
			}
			provider = null;
			closeStore();
		} catch (RecordStoreException ex) {
		}
	}


    /**
     * Builds the providers array from the filtered records, sized by numRecords. A record that
     * fails to parse takes no slot, so the unfilled slots stay null at the end of the array.
     */
    public final void loadOperatorList() {
		try {
			openStore("DBoperator");
			RecordEnumeration enumeration = store.enumerateRecords(new ProviderRecordFilter(0, true), null, true);
			int recId;
			providers = new Provider[enumeration.numRecords()];
			int i = 0;
			while (enumeration.hasPreviousElement()) {
				recId = enumeration.previousRecordId();
				byte[] bytes = store.getRecord(recId);
				provider = new Provider();
				if (deserializeOperator(bytes)) {
					providers[i] = provider;
					i++;
				}

			}
			provider = null;
			closeStore();
		} catch (RecordStoreException ex) {
		}
	}


	/**
	 * Appends the provider field as a new record; its recordId is not set.
	 */
	public final void saveOperator() {
		try {
			openStore("DBoperator");
			byte[] record = serializeOperator();
			store.addRecord(record, 0, record.length);
			closeStore();
		} catch (RecordStoreException ex) {
		}
	}


	/**
	 * Parses each record that ProviderCodeFilter passes into a fresh provider, so provider is left
	 * holding the last one read, or unchanged when none pass.
	 */
	public final void loadOperatorsFiltered(int filterId) {
		try {
			openStore("DBoperator");
			RecordEnumeration enumeration = store.enumerateRecords(new ProviderCodeFilter(this, filterId), null, true);
			while (enumeration.hasPreviousElement()){
				byte[] record = store.getRecord(enumeration.previousRecordId());
				provider = new Provider();
				deserializeOperator(record);
			}
			closeStore();
		} catch (RecordStoreNotOpenException ex) {
		} catch (InvalidRecordIDException ex) {
		}catch (RecordStoreException ex) {
		}
	}

	// Picks the operator whose prefix is the longest match for the number.
	public final void selectOperatorByPrefix(String number) {
		// Only runs while no operator is selected or the number is shorter than 4 characters; once
		// an operator is chosen and the number has 4 or more characters, the selection is kept.
		if (provider == null || number.length() < 4) {
			Provider op = null;

			String longestPrefix = null;
			for (int i = providers.length - 1; i >= 0 && number != null; i--) {

				for (int t = (providers[i] == null || providers[i].prefixes == null) ? -1 : providers[i].prefixes.length - 1; t >= 0; t--) {

					if (number.startsWith(providers[i].prefixes[t])) {

						// Only a strictly longer prefix replaces the current match, so on equal
						// lengths the first one found in this backward walk stays. With prefixes
						// "90" and "901", the number "9012345" selects the "901" operator.
						if (longestPrefix != null) {
							op = (providers[i].prefixes[t].length() > longestPrefix.length()) ? providers[i] : op;
							longestPrefix = (providers[i].prefixes[t].length() > longestPrefix.length()) ? providers[i].prefixes[t] : longestPrefix;
						} else {
							op = providers[i];
							longestPrefix = providers[i].prefixes[t];
						}
					}
				}
			}
			// op may be null, which clears the selection; setOperator runs only when the choice
			// actually changes.
			if (provider != op) {
				setOperator(op);
			}
		}
	}

	/**
	 * payment must be set. The service ID and currency follow the operator, the sums are
	 * recomputed from the existing paySum, and the payment's bound keys are refreshed.
	 */
	public final void setOperator(Provider o) {
		provider = o;
		if (provider == null) {
			currentRecord = null;
			payment.serviceId = 0;
			// With no operator, updateFromAmount passes the amount through unchanged and sets the
			// converted sum to "0".
			updateFromAmount(payment.paySum);
		} else {
			payment.serviceId = provider.code;
			// The currency is looked up by the operator's currencyId field. If no record matches,
			// currentRecord becomes null.
			currentRecord = findCurrency(provider.currencyId);
			updateFromAmount(payment.paySum);
		}

		payment.refresh("operator");
		payment.refresh("comission");
		payment.refresh("rate");
		payment.refresh("currname");
		payment.refresh("maxsize");
		payment.refresh("cBalance");
		payment.refresh("input");
		payment.refresh("mask");

	}

	/**
	 * Writes each listed operator back to its own record ID; a failed setRecord skips only that
	 * operator. provider is left pointing at the last one.
	 */
	public final void saveAllOperators() {
		if (getCount("operators") > 0) {
			openStore("DBoperator");
        	ItemList list = getList("operators");
        	ListNode t = list.first();
			while (t != null) {
				provider = (Provider) t;
				byte[] bytes = serializeOperator();
				try {
					// recordId must hold the record ID set by loadGroupOperators.
					store.setRecord(((Provider) t).recordId, bytes, 0, bytes.length);
				} catch (RecordStoreException ex) {
				}
                t = t.next();
			}
			closeStore();
		}
	}

	/**
	 * amount must parse as a double. providerSum is the amount less commission percent, and usdSum
	 * is providerSum divided by the currency rate: 100 at 2 percent gives 98.0, and with rate 4
	 * gives 24.5.
	 */
	public final void updateFromAmount(String amount) {
		double a = Double.parseDouble(amount);
		if (instance.provider != null) {
			payment.paySum = amount;
			payment.providerSum = formatNumber((a - ((a * Double.parseDouble(instance.provider.commission)) / 100)), 2);
			payment.usdSum = formatNumber((Double.parseDouble(payment.providerSum) / Double.parseDouble(instance.currentRecord.rateText)), 2);
		} else {
			payment.paySum = amount;
			payment.providerSum = amount;
			payment.usdSum = "0";
		}

		payment.refresh("provsum");
		payment.refresh("paysum");
		payment.refresh("comissionsum");
		payment.refresh("usdsum");
		payment.refresh("dpayenb");

	}

	/**
	 * Inverse of updateFromAmount: paySum is providerSum / (1 - commission / 100), so 98 at 2
	 * percent gives 98 / 0.98 = 100.0; usdSum is providerSum divided by the rate.
	 */
	public final void updateFromProviderSum(String providerSum) {
		double a = Double.parseDouble(providerSum);
		if (instance.provider != null) {
			payment.paySum = formatNumber(a / (1 - (Double.parseDouble(instance.provider.commission) / 100)), 2);
			payment.providerSum = providerSum;
			payment.usdSum = formatNumber((a / Double.parseDouble(instance.currentRecord.rateText)), 2);
		} else {
			payment.paySum = providerSum;
			payment.providerSum = providerSum;
			payment.usdSum = "0";
		}

		payment.refresh("paysums");
		payment.refresh("paysumd");
		payment.refresh("paysum");
		payment.refresh("comissionsum");
		payment.refresh("usdsum");
		payment.refresh("dpayenb");
	}

	/**
	 * providerSum is usdSum times the rate, then paySum grosses it up by the commission: 24.5 at
	 * rate 4 gives 98.0, and at 2 percent 100.0. With no operator both sums become "0".
	 */
	public final void updateFromUsdSum(String usdSum) {
		double a = Double.parseDouble(usdSum);
		if (instance.provider != null) {

			payment.providerSum = formatNumber(a * Double.parseDouble(instance.currentRecord.rateText), 2);
			payment.paySum = formatNumber(Double.parseDouble(payment.providerSum) / (1 - (Double.parseDouble(instance.provider.commission) / 100)), 2);
			payment.usdSum = usdSum;

		} else {
			payment.paySum = "0";
			payment.providerSum = "0";
			payment.usdSum = usdSum;
		}

		payment.refresh("paysums");
		payment.refresh("paysumd");
		payment.refresh("paysum");
		payment.refresh("provsum");
		payment.refresh("comissionsum");
		payment.refresh("dpayenb");
	}

	//Prefixes
	private static String[] splitPrefixes(String prefixes) {
		// A blank prefixList yields null, and matchesPrefix treats that as accepting any number.
		if (prefixes.trim() == null || prefixes.trim().length() == 0) {
			return null;
		}

		// Splits on each comma by hand without trimming items, so "90,91,," gives "90", "91", ""
		// and "", and an empty item matches every number through startsWith.
		Vector v = new Vector();
		String delimiter = ",";
		int p = prefixes.indexOf(delimiter);
		while (p >= 0) {
			v.addElement(prefixes.substring(0, p));
			prefixes = prefixes.substring(p + delimiter.length());
			p = prefixes.indexOf(delimiter);
		}
		v.addElement(prefixes);

		String[] result = new String[v.size()];

		if (v.size() > 0) {
			for (int i = v.size() - 1; i >= 0; i--) {
				result[i] = (String) v.elementAt(i);
			}
		}
		return result;
	}

	/**
	 * Shows a message and returns false at the first failing check. Only the minimum length is
	 * enforced here, while isPaymentNumberValid also checks maxLength.
	 */
	public final boolean checkNumber(String number) {
		if (provider == null) {
			UIManager.showMessage("Услуга не определена");
			return false;
		}
		if (number == null || number.length() == 0 || number.length() < provider.minLength) {
			UIManager.showMessage("Неверная длина номера");
			return false;
		}
		if (!matchesPrefix(number)) {
			UIManager.showMessage("Номер не принадлежит оператору");
			return false;
		}

		return true;
	}

	/**
	 * Silent form of checkNumber that also enforces maxLength; it never shows a message.
	 */
	public final boolean isPaymentNumberValid() {
		if (provider != null && payment.phoneNumber != null && payment.phoneNumber.length() != 0
				&& payment.phoneNumber.length() >= provider.minLength
				&& payment.phoneNumber.length() <= provider.maxLength
				&& matchesPrefix(payment.phoneNumber)) {
			return true;
		} else {
			return false;
		}
	}

	public final boolean isAmountInRange() {
		// minAmount and maxAmount are both decimal strings. A
		// providerSum of exactly "0" is rejected.
		if (!"0".equals(payment.providerSum)
				&& Double.parseDouble(payment.providerSum) >= Double.parseDouble(provider.minAmount)
				&& Double.parseDouble(payment.providerSum) <= Double.parseDouble(provider.maxAmount)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Both bounds are inclusive; the minimum is read from provider and the maximum through
	 * instance.provider.
	 */
	public final boolean checkAmountLimits() {
		if (Double.parseDouble(payment.providerSum) < Double.parseDouble(provider.minAmount)) {
			UIManager.showMessage("Минимальная сумма к оплате " + provider.minAmount + " сомон");
			return false;
		}
		if (Double.parseDouble(payment.providerSum) > Double.parseDouble(instance.provider.maxAmount)) {
			UIManager.showMessage("Максимальная сумма к оплате  " + provider.maxAmount + " сомон");
			return false;
		}
		return true;
	}


	/**
	 * Codes with fixed text return it; codes 2 and 6 and any unlisted code return
	 * payment.errorText, so payment must be set for those.
	 */
	public final String getStatusText(int status) {
		if (status == 0) {
			return "Проводится";
		} else if (status == 1) {
			return "Проведен";
		} else if (status == 2) {
			return payment.errorText;
		} else if (status == 3) {
			return "Поставлен на отмену";
		} else if (status == 4) {
			return "Частично  отменен"; //Part cancel
		} else if (status == 5) {
			return "Отменен";
		} else if (status == 6) {
			return payment.errorText;
		} else if (status == 7) {
			return "Перепроведен";
		} else if (status == -1) {
			return "Отложен";
		}
		return payment.errorText;
	}

	/**
	 * An operator without prefixes accepts any number; otherwise the number must start with one of
	 * them.
	 */
	private boolean matchesPrefix(String number) {
		if (provider.prefixes == null || provider.prefixes.length == 0) {
			return true;
		}

		for (int i = provider.prefixes.length - 1; i >= 0; i--) {

			if (number.startsWith(provider.prefixes[i])) {

				return true;
			}
		}

		return false;
	}

	// Status values start with a one-digit status code followed by its text.
	public final void applyPaymentStatuses(Hashtable statuses) {
        // Each payment with status 0 or 3 takes its result from the table by paymentId: a value
        // such as "2Declined" gives status 2 and error text "Declined". A payment with no entry is
        // set to status 1, and every one is written back through updatePayment.
        ItemList list = getList("payments");
        ListNode t = list.first();
		Object k;
		while (t != null) {
			payment = (PaymentData) t;

			if (payment.status == 0 | payment.status == 3) {

				k = statuses.get(payment.paymentId);

				if (k != null) {

					payment.status = Integer.parseInt(k.toString().substring(0, 1));
					payment.errorText = k.toString().substring(1);
					// Removing the matched entry leaves in the table only results that matched no
					// payment awaiting a result.
					statuses.remove(payment.paymentId);

					// updatePayment serializes the payment field, which the assignment at the top
					// of the loop has already pointed at this same object.
					instance.updatePayment(payment);


				} else {
					payment.status = 1;
					instance.updatePayment(payment);
				}
				payment.refresh("status");
			}
            t = t.next();
		}

		payment = null;
	}

	/**
	 * count is ignored: the value is always rounded to two decimals by adding 0.5 and truncating,
	 * so 12.344 gives 1234.9, then 1234 and 12.34. No padding is added, so 98 prints as "98.0".
	 */
	public static String formatNumber(double value, int count) {
		return String.valueOf((int) ((value * 100) + 0.5) / 100.0);
	}


	/**
	 * Scans the records ResultRecordFilter passes; if none pass, newsMail keeps its value, which
	 * deleteMail and updateMail have already set to null.
	 */
	public final void reloadMail() {
		try {
			openStore("DBmail");
			RecordEnumeration enumeration = store.enumerateRecords(new ResultRecordFilter(this), null, true);
			int recId;
			// Each pass overwrites newsMail, so the last record the filter passes becomes the news
			// item.
			while (enumeration.hasNextElement()) {
				recId = enumeration.nextRecordId();
				byte[] bytes = store.getRecord(recId);
				newsMail = new ResultRecord();
				if (deserializeMail(bytes, newsMail)) {
					newsMail.recordId = recId;
				} else {
					store.deleteRecord(recId);
				}
			}
			fireChange("cninfo");
			fireChange("news");
			closeStore();
		} catch (RecordStoreException ex) {
		}
	}

}
