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

    private RecordStore data;
    /**
     * Shared instance; the amount methods read provider and currentRecord through instance rather than
     * through this.
     */
    public static TerminalStore instance = new TerminalStore();

    public String login = "";
    public String password = "";
    public long trafficIn = 0L;
    public long trafficOut = 0L;
    public String pin = "-1";

    public int maxPayments = 100;
    public int pageSize = 100;

    public String mailCount = "0";
    public boolean alertsEnabled = true;

    public boolean active;

    public boolean confirmEnabled = true;
    public int readyPayments;
    public int pageNumber;

    public double total1;
    private double total2;
    private double total3;
    private double total4;
    public long lastSyncTime;

    public int fontSize = 2;

    public String notice;

    public String aboutHtml = "Sample (TM) Java Терминал <br />версия: {0} <br />ID Терминала: {1} <br /><br />(c) 2011 ООО-Образец <br />Все права защищены. <br /><br />По всем вопросам <br />обращаться по телефону: <br /><br /><b>(00) 000-00-00</b>";

    int dataVersion = 1;

    public PaymentData payment;

    public ResultRecord currentRecord;

    public Provider provider;
    public ListItem group;
    public ResultRecord cnMail;
    public int terminalId;

    boolean cnInfoEnabled = true;

    public Provider[] providers;

    // Values for the keys bound to the UI.
    protected final Object getProperty(String key) {

        if ("hasDPayments".equals(key)) {
			if (getCount("dpayments") == 0) {
				return "false";
			} else {
				return "true";
			}
		}
		if ("hasPayments".equals(key)) {
			if (readyPayments == 0) {
				return "false";
			} else {
				return "true";
			}
		}
		if ("termid".equals(key)) {
			// Terminal IDs of zero or less show as empty.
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
		if ("trafficin".equals(key)) return formatTraffic(trafficIn);
		if ("trafficout".equals(key)) return formatTraffic(trafficOut);
		if ("trafficall".equals(key)) return formatTraffic(trafficIn + trafficOut);
		if ("trafficall".equals(key)) return formatTraffic(trafficIn + trafficOut);

		if ("cninfo".equals(key)) {
			if (cnMail != null) {
				return "true";
			} else {
				return "false";
			}
		}
		if ("news".equals(key)) {
			if (cnMail != null) {
				return cnMail.code;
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
			// The page count is a ceiling division: 250 payments with pageSize 100 gives 2 + 1 =
			// 3. pageSize must be above zero.
			return String.valueOf(readyPayments / pageSize + (readyPayments % pageSize > 0 ? 1 : 0));
		}
		if ("tc".equals(key)) {
			return String.valueOf(readyPayments);
		}

		if ("navvisible".equals(key)) {
			// Navigation shows only with more than one page; 100 payments at pageSize 100 is a
			// single page.
			if ((readyPayments / pageSize + (readyPayments % pageSize > 0 ? 1 : 0)) > 1) {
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
		// Unknown keys give null.
		return null;

    }


    /**
     * Units step by 1024: 1536 bytes gives "1.5 kb" and 3145728 gives "3.0 mb". The unit is chosen
     * by magnitude, so negative counts get a unit too.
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


    public final boolean loadSettings() {
        try {
            openStore("DBsettings");
            // Settings always sit in record ID 1, the first ID RMS assigns in a new store.
            if (data.getNumRecords() <= 0) {
                closeStore();
                return false;
            }
            deserializeSettings(data.getRecord(1));
            closeStore();
            return true;
        } catch (RecordStoreException ex) {
        }
        return false;
    }
    private void closeStore(){
        try {
            // RMS keeps a store open until closeRecordStore has been called as many times as
            // openRecordStore, so each openStore needs exactly one closeStore.
            data.closeRecordStore();
        } catch (RecordStoreException ex1) {}
    }

     public final void saveSettings() {
        byte[] ex2;
        try {
            openStore("DBsettings");
            ex2 = serializeSettings();
            // Record 1 is overwritten when present, so the store keeps a single settings record.
            if (data.getNumRecords() > 0) {
                data.setRecord(1, ex2, 0, ex2.length);
            } else {
                data.addRecord(ex2, 0, ex2.length);
            }
			closeStore();
        } catch (RecordStoreException ex) {
            ex.toString();
            closeStore();
        }
    }

	private byte[] serializeSettings() {
		ByteArrayOutputStream bstr = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bstr);


		try {
			// The order must match deserializeSettings, because all settings share one record.
			// writeUTF throws for strings over 65535 encoded bytes, and then this returns null.
			dos.writeUTF(login);
			dos.writeUTF(password);
			dos.writeUTF(aboutHtml);
			dos.writeUTF(mailCount);
			dos.writeUTF(pin);
			dos.writeInt(terminalId);
			dos.writeInt(maxPayments);
			dos.writeInt(pageSize);

			dos.writeInt(dataVersion);
			dos.writeBoolean(cnInfoEnabled);
			dos.writeBoolean(alertsEnabled);
			dos.writeBoolean(confirmEnabled);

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

			// Fields are read in the same order serializeSettings writes them. A shorter record
			// ends in EOFException and returns false, with the fields read so far already changed.
			login = dis.readUTF();
			password = dis.readUTF();
			aboutHtml = dis.readUTF();
			mailCount = dis.readUTF();
			pin = dis.readUTF();
			terminalId = dis.readInt();
			maxPayments = dis.readInt();
			pageSize = dis.readInt();

			dataVersion = dis.readInt();
			cnInfoEnabled = dis.readBoolean();
			alertsEnabled = dis.readBoolean();
			confirmEnabled = dis.readBoolean();
			lastSyncTime = dis.readLong();
			trafficIn = dis.readLong();
			trafficOut = dis.readLong();
			fontSize = dis.readInt();
			return true;
		} catch (IOException ioe) {
			return false;
		}
	}

	private byte[] serializeCurrency() {
		ByteArrayOutputStream bstr = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bstr);
		try {
			dos.writeInt(currentRecord.resultId);
			dos.writeUTF(currentRecord.name);
			dos.writeUTF(currentRecord.code);
			dos.writeUTF(currentRecord.rateText);
			return bstr.toByteArray();
		} catch (IOException ioe) {
			return null;
		}
	}

	private static byte[] serializeMail(ResultRecord mail) {
		ByteArrayOutputStream bstr = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bstr);
		try {

			dos.writeInt(mail.resultId);
			dos.writeUTF(mail.name);
			dos.writeUTF(mail.code);
			dos.writeBoolean(mail.success);


			return bstr.toByteArray();

		} catch (IOException ioe) {
			return null;
		}
	}
	private boolean deserializeCurrency(byte[] record) {
		ByteArrayInputStream bstr = new ByteArrayInputStream(record);
		DataInputStream dis = new DataInputStream(bstr);
		try {
			currentRecord.resultId = dis.readInt();
			currentRecord.name = dis.readUTF();
			currentRecord.code = dis.readUTF();
			currentRecord.rateText = dis.readUTF();

			return true;
		} catch (IOException ioe) {
			return false;
		}
	}


	public static boolean deserializeMail(byte[] record, ResultRecord mail) {
		ByteArrayInputStream bstr = new ByteArrayInputStream(record);
		DataInputStream dis = new DataInputStream(bstr);
		try {
			mail.resultId = dis.readInt();
			mail.name = dis.readUTF();
			mail.code = dis.readUTF();
			mail.success = dis.readBoolean();

			return true;
		} catch (IOException ioe) {
			return false;
		}
	}

    private byte[] serializePayment() {
        ByteArrayOutputStream bstr = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bstr);
        try {
            dos.writeUTF(payment.label);
            dos.writeUTF(payment.totalSum);
            dos.writeUTF(payment.phoneNumber);
            dos.writeUTF(payment.errorText);
            dos.writeUTF(payment.paySum);
            dos.writeUTF(payment.providerSum);
            dos.writeUTF(payment.usdSum);
            dos.writeUTF(payment.createdDate);
            dos.writeInt(payment.commissionFlag);
            dos.writeInt(payment.status);
            return bstr.toByteArray();

        } catch (IOException ioe) {
            return null;
        }
    }



    private boolean deserializePayment(byte[] record) {
        ByteArrayInputStream bstr = new ByteArrayInputStream(record);
        DataInputStream dis = new DataInputStream(bstr);
        try {
            payment.label = dis.readUTF();
            payment.totalSum = dis.readUTF();
            payment.phoneNumber = dis.readUTF();
            payment.errorText = dis.readUTF();
            payment.paySum = dis.readUTF();
            payment.providerSum = dis.readUTF();
            payment.usdSum = dis.readUTF();
            payment.createdDate = dis.readUTF();
            payment.commissionFlag = dis.readInt();
            payment.status = dis.readInt();
            return true;
        } catch (IOException ioe) {
            return false;
        }
    }


    public final void loadDpayments() {
        try {
            openStore("DBdpayments");
            RecordEnumeration re = data.enumerateRecords(null, null, true);
            int recordID = 0;
            while (re.hasNextElement()) {
                recordID = re.nextRecordId();
                byte[] record = data.getRecord(recordID);
                payment = new PaymentData();
                if (deserializePayment(record)) {
                    // The record ID becomes index, which removeDpayment later uses to delete the
                    // record.
                    payment.index = recordID;
                    addItem("dpayments", payment);
                } else {
                    // Records that fail to read are deleted, so they are not read again on every
                    // load.
                    data.deleteRecord(recordID);
                }
            }
            payment = null;
            fireChange("hasDPayments");

            closeStore();

        } catch (RecordStoreException ex) {
        }
    }

    public final void cancelDpayment() {
        // Status -1 shows as deferred. Each call writes the payment as a new record.
        payment.status = -1;
        byte[] record = serializePayment();
        try {
            openStore("DBdpayments");
            data.addRecord(record, 0, record.length);
            payment = null;
            closeStore();
        } catch (RecordStoreException ex) {
        }
    }


    public final void loadPayments() {
        try {
            // The totals are reset first so a reload does not count the same payments twice. Every
            // paySum must parse as a double.
            total2 = total3 = total1 = 0;

            openStore("DBpayments");

            RecordEnumeration re = data.enumerateRecords(null, null, true);
            int recordId = 0;
            while (re.hasNextElement()) {
                recordId = re.nextRecordId();
                byte[] record = data.getRecord(recordId);
                payment = new PaymentData();
                if (deserializePayment(record)) {
                    payment.index = recordId;

                    total1 += Double.parseDouble(payment.paySum);
                    addItem("payments", payment);
                } else {
                    data.deleteRecord(recordId);
                }
            }
            payment = null;
            readyPayments = getCount("payments");
            closeStore();

        } catch (NumberFormatException ex) {
        } catch (RecordStoreException ex) {
        }

    }

    public final void savePayment() {
        // Status 0 shows as in progress.
        payment.status = 0;
        byte[] record = serializePayment();
        try {
            openStore("DBpayments");
            data.addRecord(record, 0, record.length);


            int storeSize = data.getNumRecords();
            // Right after adding, the store is trimmed back to maxPayments records.
            if (storeSize > maxPayments) {
                RecordEnumeration re = data.enumerateRecords(null, null, true);
                int ex1 = data.getNumRecords() - maxPayments;
                while (re.hasPreviousElement()) {
                    if (ex1 == 0) break;
                    int recordId = re.previousRecordId();
                    data.deleteRecord(recordId);
                    ex1--;
                }
            }
            payment = null;
            closeStore();
        } catch (RecordStoreException ex) {
        }
    }

	public final void saveMail() {
		byte[] record = serializeMail(currentRecord);
		try {
			openStore("DBmail");
			int recordId = data.addRecord(record, 0, record.length);
			currentRecord.index = recordId;

			// A successful record becomes the single news item instead of a list entry.
			if (currentRecord.success) {
				cnMail = currentRecord;
				fireChange("cninfo");
				fireChange("news");
				currentRecord = null;
			} else {
				addItem("mail", currentRecord);
				fireChange("hasMail");
			}

			int storeSize = data.getNumRecords();
			// The mail store is capped at 50 records. Extra records are removed in enumeration
			// order, which RMS leaves undefined when no comparator is given.
			if (storeSize > 50) {
				RecordEnumeration re = data.enumerateRecords(null, null, true);
				int ex1 = data.getNumRecords() - 50;
				while (re.hasNextElement()) {
					if (ex1 == 0) break;
					int recId = re.nextRecordId();
					data.deleteRecord(recId);
					ex1--;
				}
			}

			closeStore();
		} catch (RecordStoreException ex) {
		}
	}

	public final void loadMail() {
		try {
			openStore("DBmail");
			RecordEnumeration re = data.enumerateRecords(null, null, true);
			int recordID = 0;
			while (re.hasNextElement()) {
				recordID = re.nextRecordId();
				byte[] record = data.getRecord(recordID);
				currentRecord = new ResultRecord();
				if (deserializeMail(record, currentRecord)) {
					currentRecord.index = recordID;
					addItem("mail", currentRecord);
				} else {
					data.deleteRecord(recordID);
				}
				currentRecord = null;
			}


			readyPayments = getCount("mail");
			closeStore();

		} catch (RecordStoreException ex) {
		}
	}


    private void openStore(String store_ID) {
        try {
            // Passing true creates the store on first use.
            data = RecordStore.openRecordStore(store_ID, true);
        } catch (RecordStoreException ex) {
        }

    }

    public final void removeDpayment() {
        if (payment.index != -1) {
            try {
                openStore("DBdpayments");
                data.deleteRecord(payment.index);
                removeItem("dpayments", payment);
                fireChange("hasDPayments");
                fireChange("isNodPayments");
                fireChange("dpayments");
                closeStore();
            } catch (RecordStoreException rsnfe) {}
        }
    }


    public final void loadCurrencies() {
        try {
            openStore("DBcurrency");
            RecordEnumeration re = data.enumerateRecords(null, null, true);
            while (re.hasNextElement()) {
                int recordId = re.nextRecordId();
                byte[] record = data.getRecord(recordId);
                currentRecord = new ResultRecord();
                if (deserializeCurrency(record)) {
                    addItem("currency", currentRecord);
                } else {
                    data.deleteRecord(recordId);
                }
                currentRecord = null;
            }

            closeStore();
        } catch (RecordStoreException ex) {

        }
    }

    public final boolean saveCurrency() {
        openStore("DBcurrency");
        byte[] record = serializeCurrency();
        try {
            data.addRecord(record, 0, record.length);
        } catch (RecordStoreException ex) {
        }
        currentRecord = null;
        closeStore();
        return true;
    }


    public final void deleteStore(String db_name) {
        // RMS will not delete a store that is still open, so the current one is closed first.
        // listRecordStores returns null when no stores exist.
        closeStore();
        String[] list;
        if ((list = RecordStore.listRecordStores()) != null) {
            for (int i = list.length - 1; i >= 0; i--) {
                if (list[i].equals(db_name)) {
                    try {
                        RecordStore.deleteRecordStore(db_name);
                    } catch (RecordStoreException ex) {
                    }
                }
            }
        }
    }

     private ResultRecord findCurrency(int currencyId) {
        currentRecord = null;
        try {
            openStore("DBcurrency");
            RecordEnumeration re = data.enumerateRecords(null, null, true);
            while (re.hasNextElement()) {
                int recordId = re.nextRecordId();
                byte[] record = data.getRecord(recordId);
                currentRecord = new ResultRecord();
                if (!deserializeCurrency(record)) {
                    data.deleteRecord(recordId);
                }
                if (currentRecord.resultId == currencyId) {
                    closeStore();
                    return currentRecord;
                }

            }
            closeStore();
        } catch (RecordStoreException ex) {
        }
        return null;
    }


	public final void loadGroups(boolean afterFiltering) {
		try {
			clearList("groups");
			openStore("DBgroup");
			RecordEnumeration re = data.enumerateRecords(null, null, true);
			while (re.hasNextElement()) {
				int recordId = re.nextRecordId();
				byte[] record = data.getRecord(recordId);
				group = new ListItem();
				if (deserializeGroup(record)) {
					// With afterFiltering false, groups with priority 0 are left out.
					if (afterFiltering) {
						addItem("groups", group);
					} else if (group.priority != 0) {
						addItem("groups", group);
					}
				} else {
					data.deleteRecord(recordId);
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
			// Only operators matching the selected group's priority are read, so group must be
			// set. state keeps the record ID that saveAllOperators writes back to.
			RecordEnumeration recordEnumeration = data.enumerateRecords(new ProviderRecordFilter(group.priority, false), null, true);
			int recId;
			while (recordEnumeration.hasPreviousElement()) {
				recId = recordEnumeration.previousRecordId();
				byte[] bytes = data.getRecord(recId);
				provider = new Provider();
				if (deserializeOperator(bytes)) {
					provider.state = recId;
					addItem("operators", provider);
				} else {
					data.deleteRecord(recId);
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


	public final void addGroup(String name, String priority) {
		openStore("DBgroup");
		group = new ListItem();
		group.name = name;
		// priority must parse as an int, or NumberFormatException is thrown before anything is
		// written.
		group.priority = Integer.parseInt(priority);

		byte[] record = serializeGroup();

		try {
			data.addRecord(record, 0, record.length);
		} catch (RecordStoreException ex) {
		} finally {
			group = null;
			closeStore();
		}

	}


	private byte[] serializeGroup() {
		ByteArrayOutputStream bstr = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bstr);
		try {
			dos.writeUTF(group.name);
			dos.writeInt(group.priority);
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
			group.priority = dis.readInt();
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
				// Only payments with status 0 or 3 are reported, by their totalSum. The result is
				// null when there are none, otherwise comma-joined, for example "11,12".
				if (p.status == 0 || p.status == 3) {
					if (ids == null) {
						ids = p.totalSum;
					} else {
						ids = ids + "," + p.totalSum;
					}
				}
                t = t.next();
			}
		}
		return ids;
	}


	public final void setTotal(String total, int id) {
		// Ids outside 1 to 4 are ignored. total must parse as a double.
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


	public final void saveResult() {
		addItem("sResult", payment);
	}


	// Writes the current payment into the record of the given one.
	public final void updatePayment(PaymentData payment) {
		// The bytes come from the payment field, not the parameter; the parameter only supplies
		// the record ID, so callers must point the field at the same object first. An index of -1
		// means the payment was never stored, and then nothing is written.
		try {
			if (payment.index != -1) {
				openStore("DBpayments");
				byte[] record = serializePayment();
				data.setRecord(payment.index, record, 0, record.length);
				closeStore();
			}
		} catch (RecordStoreException ex) {
		}
	}

	public final void deleteMail() {
		removeItem("mail", currentRecord);
		if (currentRecord.index != -1) {
			try {
				openStore("DBmail");
				data.deleteRecord(currentRecord.index);
				closeStore();
				// If the deleted record was the news item, reloadMail picks another one through
				// ResultRecordFilter.
				if (cnMail != null && (cnMail.index == currentRecord.index)) {
					cnMail = null;
					fireChange("cninfo");
					fireChange("news");
					reloadMail();
				}
			} catch (RecordStoreException ex) {
			}
		}
		fireChange("hasMail");
	}

	public final void updateMail() {
		try {
			openStore("DBmail");
			byte[] record = serializeMail(currentRecord);
			data.setRecord(currentRecord.index, record, 0, record.length);
			closeStore();
			if (cnMail != null && (cnMail.index == currentRecord.index)) {
				cnMail = null;
				fireChange("cninfo");
				fireChange("news");
				reloadMail();
		}
		} catch (RecordStoreException ex) {
		}
	}

	public final void updateCnMail() {
		try {
			openStore("DBmail");
			byte[] record = serializeMail(cnMail);
			data.setRecord(cnMail.index, record, 0, record.length);
			cnMail = null;
			closeStore();

		} catch (RecordStoreException ex) {
		}
	}

	public final void notifyChange(String key) {
		fireChange(key);
	}


	public final void deletePayment(PaymentData payment) {
		// The payment leaves the list first, so unsaved payments (index -1) still disappear.
		// Stored ones are also subtracted from total1 and the counters.
		removeItem("payments", payment);
		if (payment.index != -1) {
			try {
				openStore("DBpayments");
				data.deleteRecord(payment.index);
				readyPayments = getCount("payments");
				fireChange("tc");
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
	 * Only the loaded operators change here; saveAllOperators writes them back to the store.
	 */
	public final void setOperatorCode(String code) {
		if (getCount("operators") > 0) {
        	ItemList list = getList("operators");
        	ListNode t = list.first();
			while (t != null) {
				((Provider) t).commission = code;
                t = t.next();
			}
		}
	}

	private byte[] serializeOperator() {
		ByteArrayOutputStream bstr = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bstr);
		try {
			// The field order here must match deserializeOperator exactly. New fields go at the
			// end of both, or existing records stop reading.
			dos.writeUTF(provider.name);// string
			dos.writeUTF(provider.subtitle);// string
			dos.writeUTF(provider.inputLabel);//string
			dos.writeUTF(provider.note);// string
			dos.writeUTF(provider.description);// string
			dos.writeUTF(provider.commission);
			dos.writeUTF(provider.mask);// string
			dos.writeInt(provider.code);// int
			dos.writeInt(provider.providerId);// int
			dos.writeInt(provider.maxLength);// int
			dos.writeInt(provider.minLength);
			dos.writeInt(provider.timeout);
			dos.writeInt(provider.rank);
			dos.writeInt(provider.cancelMode);
			dos.writeBoolean(provider.numericOnly);//bool
			dos.writeBoolean(provider.balanceEnabled);//bool
			dos.writeBoolean(provider.calcEnabled);// bool
			dos.writeBoolean(provider.nativeFlow);// bool
			dos.close();
			bstr.close();
			// Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the
			// written bytes.
			return bstr.toByteArray();
		} catch (IOException ioe) {
			return null;
		}
	}

	public final boolean deserializeOperator(byte[] record) {
		ByteArrayInputStream bstr = new ByteArrayInputStream(record);
		DataInputStream dis = new DataInputStream(bstr);
		try {
			provider.name = dis.readUTF();
			provider.subtitle = dis.readUTF();
			provider.inputLabel = dis.readUTF();
			provider.note = dis.readUTF();
			provider.description = dis.readUTF();
			provider.commission = dis.readUTF();
			provider.mask = dis.readUTF();
			provider.code = dis.readInt();
			provider.providerId = dis.readInt();
			provider.maxLength = dis.readInt();
			provider.minLength = dis.readInt();
			provider.timeout = dis.readInt();
			provider.rank = dis.readInt();
			provider.cancelMode = dis.readInt();
			provider.numericOnly = dis.readBoolean();
			provider.balanceEnabled = dis.readBoolean();
			provider.calcEnabled = dis.readBoolean();
			provider.nativeFlow = dis.readBoolean();
			// prefixes is derived from subtitle on every read and is never stored itself.
			provider.prefixes = splitPrefixes(provider.subtitle);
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
     * Every stored operator record gets the new commission and keeps its other fields.
     */
    public final void updateOperatorCodes(String commission) {
    	try {
			openStore("DBoperator");
			RecordEnumeration re = data.enumerateRecords(null, null, false);

			int recordId = 0;
			while (re.hasPreviousElement()) {
				recordId = re.previousRecordId();
				byte[] record = data.getRecord(recordId);
				provider = new Provider();
				deserializeOperator(record);
				provider.state = recordId;
				System.out.print(provider.commission);
				provider.commission = commission;
				System.out.print(provider.name);
				byte[] bytes = serializeOperator();
				data.setRecord(recordId, bytes, 0, bytes.length);
			}
			provider = null;
			closeStore();
		} catch (RecordStoreException ex) {
		}
	}


    public final void loadOperatorList() {
		try {
			openStore("DBoperator");
			int traversalType = 0;
			RecordEnumeration enumeration = data.enumerateRecords(new ProviderRecordFilter(traversalType, true), null, true);
			int recId;
			providers = new Provider[enumeration.numRecords()];
			int i = 0;
			while (enumeration.hasPreviousElement()) {
				recId = enumeration.previousRecordId();
				byte[] bytes = data.getRecord(recId);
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


	public final void saveOperator() {
		try {
			openStore("DBoperator");
			byte[] record = serializeOperator();
			data.addRecord(record, 0, record.length);
			closeStore();
		} catch (RecordStoreException ex) {
		}
	}


	public final void loadOperatorsFiltered(int filterId) {
		try {
			openStore("DBoperator");
			RecordEnumeration enumeration = data.enumerateRecords(new ProviderCodeFilter(this, filterId), null, true);
			while (enumeration.hasPreviousElement()){
				byte[] record = data.getRecord(enumeration.previousRecordId());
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
	public final void selectOperatorByPrefix(String findStr) {
		// The prefix search runs only while no operator is chosen or fewer than four characters
		// are entered; after that the chosen operator stays.
		if (provider == null || findStr.length() < 4) {
			Provider op = null;

			String temp = null;
			for (int i = providers.length - 1; i >= 0 && findStr != null; i--) {

				for (int t = (providers[i] == null || providers[i].prefixes == null) ? -1 : providers[i].prefixes.length - 1; t >= 0; t--) {

					if (findStr.startsWith(providers[i].prefixes[t])) {

						// The longest prefix wins: for a number starting "927", prefixes "92" and
						// "927" select "927". Ties keep the first match, which is the provider
						// with the highest index, since the loop runs downward.
						if (temp != null) {
							op = (providers[i].prefixes[t].length() > temp.length()) ? providers[i] : op;
							temp = (providers[i].prefixes[t].length() > temp.length()) ? providers[i].prefixes[t] : temp;
						} else {
							op = providers[i];
							temp = providers[i].prefixes[t];
						}
					}
				}
			}
			// setOperator runs only on a change, so repeated input does not recalculate the sums.
			// A null result clears the operator.
			if (provider != op) {
				setOperator(op);
			}
		}
	}

	public final void setOperator(Provider o) {
		provider = o;
		if (provider == null) {
			currentRecord = null;
			// payment must be non-null. paySum is recalculated so the sums follow the new
			// commission.
			payment.commissionFlag = 0;
			updateFromAmount(payment.paySum);
		} else {
			payment.commissionFlag = provider.code;
			// The currency is looked up by the operator's timeout field. If no record matches,
			// currentRecord becomes null.
			currentRecord = findCurrency(provider.timeout);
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

	public final void saveAllOperators() {
		if (getCount("operators") > 0) {
			openStore("DBoperator");
        	ItemList list = getList("operators");
        	ListNode t = list.first();
			while (t != null) {
				provider = (Provider) t;
				byte[] bytes = serializeOperator();
				try {
					// state must hold the record ID set by loadGroupOperators.
					data.setRecord(((Provider) t).state, bytes, 0, bytes.length);
				} catch (RecordStoreException ex) {
				}
                t = t.next();
			}
			closeStore();
		}
	}

	public final void updateFromAmount(String amount) {
		// amount must parse as a double, or NumberFormatException is thrown before any field
		// changes.
		double a = Double.parseDouble(amount);
		if (instance.provider != null) {
			payment.paySum = amount;
			// Commission is a percentage taken off the amount. For example, 100 with commission
			// "2" gives 98.0 for the provider, and at rate "4.9" 98 / 4.9 = 20.0 for usdSum.
			// currentRecord must be set whenever provider is; setOperator sets it through
			// findCurrency.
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

	public final void updateFromPaySum(String paySum) {
		double a = Double.parseDouble(paySum);
		if (instance.provider != null) {
			// This is the inverse of updateFromAmount: a provider sum of 98 with commission 2
			// gives 98 / 0.98 = 100.0 to pay.
			payment.paySum = formatNumber(a / (1 - (Double.parseDouble(instance.provider.commission) / 100)), 2);
			payment.providerSum = paySum;
			payment.usdSum = formatNumber((a / Double.parseDouble(instance.currentRecord.rateText)), 2);
		} else {
			payment.paySum = paySum;
			payment.providerSum = paySum;
			payment.usdSum = "0";
		}

		payment.refresh("paysums");
		payment.refresh("paysumd");
		payment.refresh("paysum");
		payment.refresh("comissionsum");
		payment.refresh("usdsum");
		payment.refresh("dpayenb");
	}

	public final void updateFromCommission(String comission) {
		double a = Double.parseDouble(comission);
		if (instance.provider != null) {

			// The argument is the usdSum amount. At rate 4.9, 20 gives 98.0 for the provider and
			// then 100.0 to pay. With no operator, both sums become "0".
			payment.providerSum = formatNumber(a * Double.parseDouble(instance.currentRecord.rateText), 2);
			payment.paySum = formatNumber(Double.parseDouble(payment.providerSum) / (1 - (Double.parseDouble(instance.provider.commission) / 100)), 2);
			payment.usdSum = comission;

		} else {
			payment.paySum = "0";
			payment.providerSum = "0";
			payment.usdSum = comission;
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
		// A blank subtitle yields null, and matchesPrefix treats that as accepting any number.
		if (prefixes.trim() == null || prefixes.trim().length() == 0) {
			return null;
		}

		Vector v = new Vector();
		String delimiter = ",";
		// "92,93" gives {"92","93"}. A trailing comma adds an empty prefix, and startsWith("")
		// matches every number.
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

	public final boolean checkNumber(String number) {
		if (provider == null) {
			UIManager.showMessage("Услуга не определена");
			return false;
		}
		// Only the minimum length is checked here; isPaymentNumberValid also enforces maxLength.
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
		// description holds the minimum and note the maximum, both as decimal strings. A
		// providerSum of exactly "0" is rejected.
		if (!"0".equals(payment.providerSum)
				&& Double.parseDouble(payment.providerSum) >= Double.parseDouble(provider.description)
				&& Double.parseDouble(payment.providerSum) <= Double.parseDouble(provider.note)) {
			return true;
		} else {
			return false;
		}
	}

	public final boolean checkAmountLimits() {
		if (Double.parseDouble(payment.providerSum) < Double.parseDouble(provider.description)) {
			UIManager.showMessage("Минимальная сумма к оплате " + provider.description + " сомон");
			return false;
		}
		if (Double.parseDouble(payment.providerSum) > Double.parseDouble(instance.provider.note)) {
			UIManager.showMessage("Максимальная сумма к оплате  " + provider.note + " сомон");
			return false;
		}
		return true;
	}


	public final String getStatusText(int status) {
		// Statuses 2 and 6, and any unknown code, show errorText of the payment field, so that
		// field must be set.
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

	private boolean matchesPrefix(String number) {
		// With no prefixes, any number belongs to the operator.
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
        ItemList list = getList("payments");
        ListNode t = list.first();
		Object k;
		while (t != null) {
			payment = (PaymentData) t;

			// Only statuses 0 (in progress) and 3 (queued for cancel) are updated, the same ones
			// getPaymentIds reports. The single | evaluates both sides but gives the same result
			// as || here.
			if (payment.status == 0 | payment.status == 3) {

				k = statuses.get(payment.totalSum);

				if (k != null) {

					// A status value holds a one-digit code followed by text, so "2Timeout" gives
					// status 2 and errorText "Timeout".
					payment.status = Integer.parseInt(k.toString().substring(0, 1));
					payment.errorText = k.toString().substring(1);
					// Matched entries are removed from the caller's table, so only IDs that no
					// local payment claimed remain in it.
					statuses.remove(payment.totalSum);

					instance.updatePayment(payment);


				} else {
					// A pending payment missing from the reply is taken as status 1.
					payment.status = 1;
					instance.updatePayment(payment);
				}
				payment.refresh("status");
			}
            t = t.next();
		}

		payment = null;
	}

	public static String formatNumber(double value, int count) {
		// Rounds half up to two decimals through an int cast: 12.345 gives (int)(1234.5 + 0.5) =
		// 1235, then 12.35.
		return String.valueOf((int) ((value * 100) + 0.5) / 100.0);
	}


	public final void reloadMail() {
		try {
			openStore("DBmail");
			RecordEnumeration enumeration = data.enumerateRecords(new ResultRecordFilter(this), null, true);
			int recId;
			// Each pass overwrites cnMail, so the last record the filter passes becomes the news
			// item.
			while (enumeration.hasNextElement()) {
				recId = enumeration.nextRecordId();
				byte[] bytes = data.getRecord(recId);
				cnMail = new ResultRecord();
				if (deserializeMail(bytes, cnMail)) {
					cnMail.index = recId;
				} else {
					data.deleteRecord(recId);
				}
			}
			fireChange("cninfo");
			fireChange("news");
			closeStore();
		} catch (RecordStoreException ex) {
		}
	}

}
