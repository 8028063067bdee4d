/*
 * Drives the second midlet, Quadelix.frmMain, through its screens end to end. Each test logs in
 * and loads the configuration through configured(), then types into fields, presses commands and
 * waits for titles or predicates before asserting on shown text or stored state. The helpers build
 * on one another: openOperator and fill under pay, and popup on MainTest.alert. Screen labels here
 * must match the program's own text exactly. Stored values are checked by clearing or resetting
 * TerminalStore.instance and reloading it, which shows they came from storage rather than memory.
 */
package Quadelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.jupiter.api.Test;

/** Program 2, run from its start in MicroEmulator against the gateway stand-in. */
class FrmMainTest {
	@Test
	void logInStoresTheSettingsAndOpensTheMainScreen() throws Exception {
		Phone phone = Phone.start("Quadelix.frmMain");
		phone.waitFor("Авторизация");
		phone.type("Логин:", "kassa");
		phone.type("Пароль:", "secret");
		// A five-digit terminal number is refused: after 300 ms the login form is still showing.
		phone.type("№ Терминала:", "12345");
		phone.press("Ок");
		Thread.sleep(300);
		assertEquals("Авторизация", phone.current().getTitle());

		// Only the terminal number is retyped; the login and password keep their text from the
		// first try.
		phone.type("№ Терминала:", "123456");
		phone.press("Ок");
		phone.waitFor("Терминус");
		// Zeroing terminalId before loadSettings shows that the 123456 read back comes from
		// storage.
		TerminalStore.instance.terminalId = 0;
		TerminalStore.instance.loadSettings();
		assertEquals(123456, TerminalStore.instance.terminalId);
		assertEquals("kassa", TerminalStore.instance.login);
		// The password is kept in the form shown here, not as the typed text.
		assertEquals("5eb65d433a752f20d1da4eb86c784c8a", TerminalStore.instance.password);
	}

	/**
	 * Waits for an alert whose text contains part and returns the whole text, so callers can
	 * compare the full message.
	 */
	static String popup(Phone phone, String part) throws InterruptedException {
		return MainTest.alert(phone, part);
	}

	/** Logs in and loads the configuration, ending on the main screen. */
	static Phone configured() throws Exception {
		Phone.gateway();
		Phone phone = Phone.start("Quadelix.frmMain");
		phone.waitFor("Авторизация");
		phone.type("Логин:", "kassa");
		phone.type("Пароль:", "secret");
		phone.type("№ Терминала:", "123456");
		phone.press("Ок");
		phone.waitFor("Терминус");
		phone.activate("Настройки");
		phone.waitFor("Настройки");
		phone.select("Конфигурация");
		// Every later test relies on the groups, operators and currencies this step loads.
		assertEquals("Конфигурация успешно обновлена", popup(phone, "Конфигурация"));
		phone.press("Ок");
		phone.waitFor("Настройки");
		phone.press("Назад");
		phone.waitFor("Терминус");
		return phone;
	}

	@Test
	void configurationLoadsGroupsOperatorsAndCurrencies() throws Exception {
		Phone phone = configured();
		// The broken records are added after loading. The lists below still show exactly four
		// groups and three currencies, so such records are skipped rather than shown or fatal.
		Phone.addBrokenRecord("DBgroup");
		Phone.addBrokenRecord("DBcurrency");
		phone.activate("Оплата услуг");
		phone.waitFor("Оплата услуг");
		// The quick payment entry comes first in the group list.
		assertEquals("[Быстрый платеж, Мобильная связь, Интернет и ТВ, Коммунальные услуги]", java.util.Arrays.toString(phone.entries()));
		phone.press("Назад");
		phone.waitFor("Терминус");
		phone.activate("Дополнительно");
		phone.waitFor("Дополнительно");
		phone.select("Курсы валют");
		phone.waitFor("Курсы валют");
		// Each currency line is its name and rate. The dollar's 10.9 is the rate the USD sums
		// below divide by.
		assertEquals("[Рубль: 0.12, Доллар США: 10.9, Сомони: 1]", java.util.Arrays.toString(phone.entries()));
	}

	/** Opens the payment screen of one operator of a group. */
	static void openOperator(Phone phone, String group, String operator) throws Exception {
		phone.activate("Оплата услуг");
		phone.waitFor("Оплата услуг");
		phone.select(group);
		phone.waitFor(group);
		phone.select(operator);
		phone.waitFor("Платеж");
	}

	@Test
	void paymentByGroupFollowsTheCommissionAndIsStored() throws Exception {
		Phone phone = configured();
		openOperator(phone, "Мобильная связь", "Связь-Мобайл");
		// A four-digit number is refused with a length alert, and the payment form stays open.
		phone.type("Номер телефона:", "9212");
		phone.press("Отправить");
		assertEquals("Неверная длина номера", popup(phone, "номера"));
		phone.press("Ок");
		phone.waitFor("Платеж");
		phone.type("Номер телефона:", "921234567");
		// A sum of 1 is below the minimum of 5 and is refused in the same way.
		phone.type("Принято, сомони:", "1");
		phone.press("Отправить");
		assertEquals("Минимальная сумма к оплате 5 сомон", popup(phone, "сумма"));
		phone.press("Ок");
		phone.waitFor("Платеж");

		phone.type("Принято, сомони:", "100");
		// At 2% commission, 100 accepted gives 100 − 2 = 98.0 on the account, and 98 / 10.9 ≈
		// 8.991 is shown as 8.99 in USD.
		assertEquals("98.0", phone.text("На счет:"));
		assertEquals("8.99", phone.text("В USD:"));
		assertEquals("2.0", phone.text("Комиссия 2%:"));
		phone.press("Отправить");
		popup(phone, "Отправить платеж ?");
		phone.press("Да");
		// The answer carries the payment number 100001 and the terminal's rest, 4902.0, which is
		// 98 less than a 5000 credit.
		phone.waitFor(d -> MainTest.text(d).startsWith("Платеж 100001 принят. Остаток: 4902.0"), "the answer");
		phone.press("Нет");
		phone.waitFor("Операторы");
		// Clearing the list before loadPayments makes the asserts read the stored payment: its
		// account sum, status 0 and a ten-digit transaction id.
		TerminalStore.instance.clearList("payments");
		TerminalStore.instance.loadPayments();
		PaymentData stored = (PaymentData) TerminalStore.instance.getList("payments").first();
		assertEquals("100001", stored.paymentId);
		assertEquals("98.0", stored.providerSum);
		assertEquals(0, stored.status);
		assertTrue(stored.transactionId.matches("[0-9]{10}"), stored.transactionId);

		phone.press("Назад");
		phone.waitFor("Оплата услуг");
		phone.select("Интернет и ТВ");
		phone.waitFor("Интернет и ТВ");
		phone.select("Сеть Онлайн");
		phone.waitFor("Платеж");
		// A login containing "&" must still go out as one value; the payment is accepted as
		// 100002, the second of this run.
		fill(phone, "Логин:", "ivan&maria", "10");
		phone.press("Отправить");
		popup(phone, "Отправить платеж ?");
		phone.press("Да");
		phone.waitFor(d -> MainTest.text(d).startsWith("Платеж 100002 принят"), "the answer for a login with &");
	}

	/** Types a number and a sum on the payment screen. */
	static void fill(Phone phone, String numberLabel, String number, String sum) {
		phone.type(numberLabel, number);
		phone.type("Принято, сомони:", sum);
	}

	/** Pays a mobile operator and goes back to the main screen. */
	static void pay(Phone phone, String operator, String number, String sum) throws Exception {
		// Declines a new payment after the answer, then backs out through operators and groups, so
		// callers start and end on the main screen.
		openOperator(phone, "Мобильная связь", operator);
		fill(phone, "Номер телефона:", number, sum);
		phone.press("Отправить");
		popup(phone, "Отправить платеж ?");
		phone.press("Да");
		phone.waitFor(d -> MainTest.text(d).contains("Хотите создать новый платеж ?"), "the answer");
		phone.press("Нет");
		phone.waitFor("Операторы");
		phone.press("Назад");
		phone.waitFor("Оплата услуг");
		phone.press("Назад");
		phone.waitFor("Терминус");
	}

	@Test
	void pinIsSetAskedOnRestartAndRemoved() throws Exception {
		Phone phone = configured();
		phone.activate("Настройки");
		phone.waitFor("Настройки");
		phone.select("Пин код");
		phone.waitFor("Пин код");
		// Saving a new code returns straight to the main screen.
		phone.type("Новый код:", "1234");
		phone.press("Сохранить");
		phone.waitFor("Терминус");

		// After a restart the PIN screen comes first, and a wrong code leaves it open after 300
		// ms.
		phone = phone.restart();
		phone.waitFor("Вход");
		phone.type("Пин-код:", "1111");
		phone.press("Ок");
		Thread.sleep(300);
		assertEquals("Вход", phone.current().getTitle());
		phone.type("Пин-код:", "1234");
		phone.press("Ок");
		phone.waitFor("Терминус");

		phone.activate("Настройки");
		phone.waitFor("Настройки");
		phone.select("Пин код");
		phone.waitFor("Пин код");
		// Giving only the old code removes the PIN: the store then holds "-1", and a restart opens
		// the main screen directly.
		phone.type("Старый код:", "1234");
		phone.press("Сохранить");
		phone.waitFor("Терминус");
		assertEquals("-1", TerminalStore.instance.pin);
		phone.restart().waitFor("Терминус");
	}

	@Test
	void quickPaymentPicksTheOperatorByTheLongestPrefix() throws Exception {
		Phone phone = configured();
		phone.activate("Быстрый платеж");
		phone.waitFor("Платеж");
		// Before any number is typed, the operator field shows the quick payment name.
		assertEquals("Быстрый платеж", phone.text("Оператор:"));
		fill(phone, "Номер абонента", "918123456", "50");
		// 918123456 starts with both 91 (ТелеКом+) and 918 (Мобиком), per the prefixes MainTest
		// lists; the longer prefix, 918, wins.
		assertEquals("Мобиком", phone.text("Оператор:"));
		assertEquals("10.9", phone.text("Курс:"));
		// 50 / 10.9 ≈ 4.587, shown as 4.59.
		assertEquals("4.59", phone.text("В USD:"));
	}

	@Test
	void deferredPaymentIsKeptAndSentLater() throws Exception {
		Phone phone = configured();
		openOperator(phone, "Мобильная связь", "ТелеКом+");
		fill(phone, "Номер телефона:", "911234567", "70");
		// Deferring asks first, then opens an empty payment form for the next payment.
		phone.activate("Отложить платеж");
		popup(phone, "Хотите отложить платеж ?");
		phone.press("Да");
		phone.waitFor(d -> d instanceof javax.microedition.lcdui.Form && "Платеж".equals(d.getTitle()) && "".equals(((javax.microedition.lcdui.TextField) phone.item("Номер телефона:")).getString()), "a new payment");
		phone.press("Назад");
		phone.waitFor("Операторы");
		phone.press("Назад");
		phone.waitFor("Оплата услуг");
		phone.press("Назад");
		phone.waitFor("Терминус");
		phone.activate("Отложенные платежи");
		phone.waitFor("Отложенные платежи");
		// A deferred entry shows the number and, in brackets, the sum.
		assertEquals("[911234567 [70]]", java.util.Arrays.toString(phone.entries()));
		phone.select("911234567");
		popup(phone, "Хотите отправить платеж ?");
		phone.press("Да");
		phone.waitFor(d -> MainTest.text(d).startsWith("Платеж 100001 принят"), "the answer");
		phone.press("Ок");
		// Once sent, the entry leaves the deferred list, and the stored payments then count one,
		// the payment just sent.
		phone.waitFor(d -> "Отложенные платежи".equals(d.getTitle()) && ((javax.microedition.lcdui.List) d).size() == 0, "an empty list");
		TerminalStore.instance.loadPayments();
		assertEquals(1, TerminalStore.instance.getCount("payments"));
	}

	@Test
	void subscriberBalanceShowsTheAccountInfo() throws Exception {
		Phone phone = configured();
		openOperator(phone, "Мобильная связь", "Связь-Мобайл");
		phone.type("Номер телефона:", "931111111");
		phone.activate("Баланс абонента");
		// A number with no payments in this run reports 0 payments for 0.0.
		assertEquals("Абонент 931111111 (Связь-Мобайл): платежей 0 на 0.0 сомон",
				MainTest.text(phone.waitFor(d -> MainTest.text(d).startsWith("Абонент"), "the account info")));
	}

	@Test
	void currentPaymentsAreCheckedCancelledAndCleared() throws Exception {
		Phone phone = configured();
		pay(phone, "Мобиком", "901234567", "20");
		phone.activate("Текущие платежи");
		phone.waitFor("Платежей: 1, на 20.0 сомон");
		// Each entry is the number, the accepted sum in brackets and the status label; a fresh
		// payment reads Проводится.
		assertEquals("[901234567 [20] Проводится]", java.util.Arrays.toString(phone.entries()));
		phone.press("Обновить все");
		assertEquals("Платежи проверены", popup(phone, "проверены"));
		phone.press("Ок");
		// Checking all payments turns the status to Проведен.
		phone.waitFor(d -> "[901234567 [20] Проведен]".equals(java.util.Arrays.toString(phone.entries())), "a paid payment");
		phone.select("901234567");
		phone.waitFor("Платеж 100001");
		assertEquals("Проведен", phone.text("Статус:"));
		phone.press("Отменить");
		popup(phone, "Действительно хотите отменить платеж ?");
		phone.press("Да");
		assertEquals("Заявка на отмену платежа 100001 принята", popup(phone, "Заявка"));
		phone.press("Ок");
		// An accepted cancel request turns the status to Поставлен на отмену.
		phone.waitFor(d -> "[901234567 [20] Поставлен на отмену]".equals(java.util.Arrays.toString(phone.entries())), "a payment to cancel");
		phone.press("Удалить все");
		popup(phone, "Хотите удалить все платежы ?");
		phone.press("Да");
		// The title counts the payments and their total, 0 and 0.0 after deleting all of them.
		phone.waitFor("Платежей: 0, на 0.0 сомон");
		assertEquals(0, phone.entries().length);
	}

	@Test
	void searchFindsThePaymentAndCorrectsItsNumber() throws Exception {
		Phone phone = configured();
		pay(phone, "Связь-Мобайл", "921234567", "100");
		phone.activate("Отчеты");
		phone.waitFor("Отчеты");
		phone.select("Поиск платежа");
		phone.waitFor("Поиск платежа");
		// The partial number 9212 is enough to find 921234567.
		phone.type("Номер:", "9212");
		phone.activate("( ) Все за период");
		phone.press("Найти");
		// One payment fills one page, and the total is its accepted sum, 100.0.
		phone.waitFor("Результат: стр. 1 из 1");
		assertEquals("100.0", phone.text("Всего 1 на сумму:"));
		phone.activate("921234567 [100.0]");
		phone.waitFor("Платеж 100001");
		assertEquals("Связь-Мобайл", phone.text("Оператор:"));
		phone.activate("Исправить номер");
		phone.waitFor("Исправление платежа 100001");
		phone.type("Верный номер:", "931234567");
		// The correction request is accepted under the same payment number.
		phone.press("Исправить");
		assertEquals("Заявка на исправление платежа 100001 принята", popup(phone, "Заявка"));
	}

	@Test
	void dailyReportIsPagedByTheRowsSetInTheParameters() throws Exception {
		Phone phone = configured();
		// Two payments at one row a page give two pages.
		pay(phone, "Мобиком", "901111111", "10");
		pay(phone, "Мобиком", "902222222", "20");
		phone.activate("Настройки");
		phone.waitFor("Настройки");
		// a blank count, saved after 1, keeps 1 row a page
		for (String rows : new String[] { "1", "" }) {
			phone.select("Параметры");
			phone.waitFor("Параметры");
			phone.type("Строк в отчете:", rows);
			phone.press("Сохранить");
			popup(phone, "Изменение успешно сохранены");
			phone.press("Ок");
			phone.waitFor("Настройки");
		}
		phone.press("Назад");
		phone.waitFor("Терминус");
		phone.activate("Отчеты");
		phone.waitFor("Отчеты");
		phone.select("Дневной отчет");
		phone.waitFor("Дневной отчет");
		phone.press("Ок");
		phone.waitFor("Результат: стр. 1 из 2");
		phone.activate("Далее >");
		phone.waitFor("Результат: стр. 2 из 2");
		// Pressing next on the last page keeps page 2, as checked after 300 ms.
		phone.activate("Далее >");
		Thread.sleep(300);
		assertEquals("Результат: стр. 2 из 2", phone.current().getTitle());
		phone.activate("< Назад");
		phone.waitFor("Результат: стр. 1 из 2");
	}

	@Test
	void turnoverReportSumsByOperator() throws Exception {
		Phone phone = configured();
		pay(phone, "Связь-Мобайл", "921234567", "100");
		pay(phone, "Связь-Мобайл", "931234567", "50");
		phone.activate("Отчеты");
		phone.waitFor("Отчеты");
		phone.select("Оборот за период");
		phone.waitFor("Оборот за период");
		phone.activate("( ) Все");
		phone.press("Ок");
		// A form of three items marks the report as loaded.
		phone.waitFor(d -> "Оборот за период".equals(d.getTitle()) && d instanceof javax.microedition.lcdui.Form && ((javax.microedition.lcdui.Form) d).size() == 3, "the turnover");
		// Both payments at 2% give 98 + 49 = 147.0 on the accounts, while the operator line shows
		// the 150.0 accepted.
		assertEquals("147.0", phone.text("На счета:"));
		phone.activate("Связь-Мобайл [150.0]");
		phone.waitFor("Связь-Мобайл");
		assertEquals("2", phone.text("Количество:"));
	}

	@Test
	void terminalBalanceIsTheCreditLessThePayments() throws Exception {
		Phone phone = configured();
		pay(phone, "ТелеКом+", "911234567", "250");
		phone.activate("Баланс");
		// 5000 − 250 = 4750.0: the credit less this payment.
		phone.waitFor(d -> MainTest.text(d).equals("Баланс терминала 123456: 4750.0 сомон"), "the balance");
	}

	@Test
	void mailIsFetchedAndTheNewsLineClosed() throws Exception {
		Phone phone = configured();
		phone.activate("Сообщения");
		phone.waitFor("Сообщения");
		phone.press("Обновить");
		// Two new messages arrive, but only one is listed; the other is shown as the news line on
		// the main screen.
		assertEquals("Новых сообщений: 2", popup(phone, "Новых сообщений"));
		phone.press("Ок");
		phone.waitFor(d -> phone.entries().length == 1, "one message");
		assertEquals("Добро пожаловать", phone.entries()[0]);
		phone.select("Добро пожаловать");
		phone.waitFor("Добро пожаловать");
		assertEquals("Терминал подключен к шлюзу.", MainTest.text(phone.current()));
		phone.press("Ок");
		phone.waitFor("Сообщения");
		phone.press("Назад");
		phone.waitFor("Терминус");
		assertEquals("Комиссия на Связь-Мобайл снижена до 2%.", MainTest.text(phone.current()));
		// Hiding the news removes its line from the main screen.
		phone.activate("Скрыть новость");
		phone.waitFor(d -> !phone.texts().contains("Комиссия на Связь-Мобайл снижена до 2%."), "no news line");
		phone.activate("Сообщения");
		phone.waitFor("Сообщения");
		phone.press("Удалить все");
		phone.waitFor(d -> phone.entries().length == 0, "no messages");
	}

	@Test
	void ratesAreRefreshedAndTrafficIsReset() throws Exception {
		Phone phone = configured();
		phone.activate("Дополнительно");
		phone.waitFor("Дополнительно");
		phone.select("Курсы валют");
		phone.waitFor("Курсы валют");
		phone.press("Обновить");
		assertEquals("Курсы валют обновлены", popup(phone, "Курсы"));
		phone.press("Ок");
		phone.waitFor(d -> "[Рубль: 0.12, Доллар США: 10.9, Сомони: 1]".equals(java.util.Arrays.toString(phone.entries())), "the rates");
		phone.press("Назад");
		phone.waitFor("Терминус");
		phone.activate("Дополнительно");
		phone.waitFor("Дополнительно");
		phone.select("Моб. траффик");
		phone.waitFor("Моб. траффик");
		// Incoming traffic is shown in kb, and a reset brings the total to 0.0 b.
		assertTrue(phone.text("Входящий:").endsWith(" kb"));
		phone.press("Сбросить");
		phone.waitFor(d -> "0.0 b".equals(phone.text("Итого:")), "no traffic");
	}

	@Test
	void settingsAndCommissionsAreStoredAndUsed() throws Exception {
		Phone phone = configured();
		phone.activate("Настройки");
		phone.waitFor("Настройки");
		phone.select("Параметры");
		phone.waitFor("Параметры");
		((javax.microedition.lcdui.ChoiceGroup) phone.item("Шрифт:")).setSelectedIndex(2, true);
		// Under MIDP, a choice changed by code does not notify the form's item state listener, so
		// the change is signalled by hand.
		phone.item("Шрифт:").notifyStateChanged();
		((javax.microedition.lcdui.ChoiceGroup) phone.item("Главное меню:")).setSelectedIndex(1, true);
		phone.press("Сохранить");
		popup(phone, "Изменение успешно сохранены");
		phone.press("Ок");
		phone.waitFor("Настройки");
		// Choice index 2 is stored as font size 3, and index 1 as menu version 2.
		assertEquals(3, TerminalStore.instance.fontSize);
		assertEquals(2, TerminalStore.instance.menuVersion);

		phone.select("Комиссия");
		phone.waitFor("Комиссия");
		phone.activate("Интернет и ТВ");
		phone.waitFor("Комиссия операторов");
		phone.type("Комиссия, %:", "3");
		phone.activate("Кабельное ТВ");
		phone.press("Сохранить");
		popup(phone, "Комиссия успешно установлена");
		phone.press("Ок");
		// Only the chosen operator, Кабельное ТВ, gets 3%; Сеть Онлайн in the same group keeps 0%.
		phone.waitFor(d -> phone.texts().contains("Кабельное ТВ: 3%") && phone.texts().contains("Сеть Онлайн: 0%"), "the new commission");
		phone.press("Назад");
		phone.waitFor("Комиссия");
		phone.press("Назад");
		phone.waitFor("Терминус");
		phone.select("Оплата услуг");
		phone.waitFor("Оплата услуг");
		phone.select("Интернет и ТВ");
		phone.waitFor("Интернет и ТВ");
		phone.select("Кабельное ТВ");
		phone.waitFor("Платеж");
		phone.type("Номер договора:", "12345");
		phone.type("Принято, сомони:", "100");
		// 100 accepted at 3% leaves 97.0 on the account.
		assertEquals("97.0", phone.text("На счет:"));
	}

	@Test
	void serverScreenSubscribesAPhone() throws Exception {
		Phone phone = configured();
		phone.activate("Настройки");
		phone.waitFor("Настройки");
		phone.select("Подписки");
		phone.waitFor("Подписки");
		phone.press("Подписать");
		// The first press on the subscription list opens a form for the phone number.
		Thread.sleep(300);
		assertTrue(phone.current() instanceof javax.microedition.lcdui.Form);
		phone.type("Телефон:", "921234567");
		phone.press("Подписать");
		// The new subscription is listed with its kind.
		phone.waitFor(d -> phone.texts().contains("921234567: SMS о каждом платеже"), "the subscription");
		phone.type("Телефон:", "921234567");
		phone.press("Подписать");
		// Subscribing the same number again is refused.
		phone.waitFor(d -> MainTest.text(d).startsWith("Номер 921234567 уже подписан"), "the answer");
	}

	@Test
	void updateCheckOffersTheNewVersionAndLeaves() throws Exception {
		Phone phone = configured();
		phone.activate("О программе");
		phone.waitFor("О программе");
		// The about text carries the version and the terminal id.
		assertTrue(MainTest.text(phone.current()).contains("версия: 1.0.0"));
		assertTrue(MainTest.text(phone.current()).contains("ID Терминала: 123456"));
		phone.press("Проверить...");
		phone.waitFor(d -> MainTest.text(d).equals("Доступна новая версия 1.1.0"), "the answer");
		// Accepting the update ends the midlet.
		phone.press("Обновить");
		phone.waitDestroyed();
	}

	@Test
	void exitAsksAndDestroysTheMidlet() throws Exception {
		Phone phone = configured();
		phone.press("Выход");
		popup(phone, "выйти");
		phone.press("Да");
		phone.waitDestroyed();
	}

	@Test
	void shortMenuActsOnTheFocusedItemAndOpensScreens() throws Exception {
		Phone phone = configured();
		phone.activate("Настройки");
		phone.waitFor("Настройки");
		phone.select("Параметры");
		phone.waitFor("Параметры");
		((javax.microedition.lcdui.ChoiceGroup) phone.item("Главное меню:")).setSelectedIndex(1, true);
		phone.press("Сохранить");
		popup(phone, "Изменение успешно сохранены");
		phone.press("Ок");
		phone.waitFor("Настройки");
		phone.press("Назад");
		// With menu version 2, the main screen is a List with the same title as the form.
		javax.microedition.lcdui.List menu = (javax.microedition.lcdui.List) phone.waitFor(d -> d instanceof javax.microedition.lcdui.List && "Терминус".equals(d.getTitle()), "the short menu");
		// Index 3 of the short menu is the reports item.
		menu.setSelectedIndex(3, true);
		phone.press("Выбрать");
		phone.waitFor("Отчеты");
		phone.press("Назад");
		phone.waitFor(d -> d instanceof javax.microedition.lcdui.List && "Терминус".equals(d.getTitle()), "the short menu");
	}

	@Test
	void sumsFollowFromTheAccountSideAndTheUsdSide() throws Exception {
		Phone phone = configured();
		openOperator(phone, "Мобильная связь", "Связь-Мобайл");
		// Typing 98 to credit works back at 2%: 98 / 0.98 = 100 somoni accepted and 0 diram.
		phone.type("Зачислить (сомон):", "98");
		assertEquals("100", ((javax.microedition.lcdui.TextField) phone.item("Принято, сомони:")).getString());
		assertEquals("0", ((javax.microedition.lcdui.TextField) phone.item("дирамы:")).getString());
		// 20 USD × 10.9 = 218.0 on the account. 218 / 0.98 ≈ 222.449 gives 222 somoni and 45
		// diram, and the commission is 222.45 − 218 = 4.45.
		phone.type("Зачислить в USD:", "20");
		assertEquals("218.0", phone.text("На счет:"));
		assertEquals("222", ((javax.microedition.lcdui.TextField) phone.item("Принято, сомони:")).getString());
		assertEquals("45", ((javax.microedition.lcdui.TextField) phone.item("дирамы:")).getString());
		assertEquals("4.45", phone.text("Комиссия 2%:"));
	}
}
