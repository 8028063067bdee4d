/*
 * Drives the first midlet, Quadelix.Main, through its menus end to end, covering the same ground
 * as FrmMainTest on this program's screens. configured() logs in and loads the configuration. The
 * helpers open an operator, send a payment through its confirmation form and return to the main
 * list, and each test asserts on screen text or on RecordDatabase.instance. The alert, text and
 * message helpers are also used by FrmMainTest, so changing how they wait or what they return
 * affects both suites.
 */
package Quadelix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.jupiter.api.Test;

/** Program 1, run from its start in MicroEmulator against the gateway stand-in. */
class MainTest {
	@Test
	void logInStoresTheSettingsAndOpensTheMainList() throws Exception {
		Phone phone = Phone.start("Quadelix.Main");
		phone.waitFor("Авторизация");
		// A five-digit terminal number keeps the login form open after 300 ms.
		phone.type("№ Терминала:", "12345");
		phone.type("Логин:", "Kassa");
		phone.type("Пароль:", "secret");
		phone.press("Ок");
		Thread.sleep(300);
		assertEquals("Авторизация", phone.current().getTitle());

		// Only the terminal number is retyped, so the login is still "Kassa"; the store must hold
		// it in lower case.
		phone.type("№ Терминала:", "123456");
		phone.press("Ок");
		phone.waitFor("Терминус");
		// Zeroing terminalId first shows that the values come back from storage.
		RecordDatabase.instance.terminalId = 0;
		RecordDatabase.instance.loadSettings();
		assertEquals(123456, RecordDatabase.instance.terminalId);
		assertEquals("kassa", RecordDatabase.instance.login);
		// The password is stored in the form shown, not as typed.
		assertEquals("5eb65d433a752f20d1da4eb86c784c8a", RecordDatabase.instance.password);
	}

	/** Logs in and loads the configuration, ending on the main list. */
	static Phone configured() throws Exception {
		Phone.gateway();
		Phone phone = Phone.start("Quadelix.Main");
		phone.waitFor("Авторизация");
		phone.type("№ Терминала:", "123456");
		phone.type("Логин:", "kassa");
		phone.type("Пароль:", "secret");
		phone.press("Ок");
		phone.waitFor("Терминус");
		// The configuration is item 5 of the settings list.
		phone.select("Настройка");
		phone.waitFor("Настройки");
		phone.select("5. Конфигурация");
		assertEquals("Конфигурация успешно обновлена", alert(phone, "Конфигурация"));
		phone.press("Ок");
		phone.waitFor("Настройки");
		phone.press("Назад");
		phone.waitFor("Терминус");
		return phone;
	}

	static String alert(Phone phone, String part) throws InterruptedException {
		// Waits until an Alert shows text containing part and returns the whole text; an alert
		// with other text does not end the wait.
		return ((Alert) phone.waitFor(d -> d instanceof Alert && ((Alert) d).getString().contains(part), "alert " + part)).getString();
	}

	/** The text of the first item of a form. */
	static String text(Displayable form) {
		// Lists, empty forms and forms led by another item type give "", so wait predicates can
		// call this on any screen.
		return form instanceof Form && ((Form) form).size() > 0 && ((Form) form).get(0) instanceof StringItem
				? ((StringItem) ((Form) form).get(0)).getText() : "";
	}

	static String message(Phone phone, String title) throws InterruptedException {
		// Waits for a form with this title and at least one item, then reads the first item as a
		// StringItem; any other item type there throws ClassCastException.
		Form form = (Form) phone.waitFor(d -> title.equals(d.getTitle()) && d instanceof Form && ((Form) d).size() > 0, "message " + title);
		return ((StringItem) form.get(0)).getText();
	}

	@Test
	void configurationStoresCategoriesOperatorsAndCurrencies() throws Exception {
		Phone phone = configured();
		// A broken group record added after loading still leaves the four categories listed.
		Phone.addBrokenRecord("DBgroup");
		phone.select("Оплата услуг");
		phone.waitFor("Категория");
		assertArrayEquals(new String[] { "Быстрый платеж", "Мобильная связь", "Интернет и ТВ", "Коммунальные услуги" }, phone.entries());
		phone.select("Мобильная связь");
		phone.waitFor("Мобильная связь");
		// Each operator shows its number prefixes in brackets, such as 90 and 918 for Мобиком.
		assertArrayEquals(new String[] { "Связь-Мобайл (92,93)", "ТелеКом+ (91)", "Мобиком (90,918)" }, phone.entries());
		phone.press("Назад");
		phone.waitFor("Категория");
		phone.press("Назад");
		phone.waitFor("Терминус");
		phone.select("Допольнительно");
		phone.waitFor("Дополнительно");
		phone.select("1. Курсы валют");
		phone.waitFor("Курсы валют");
		// The dollar rate, 10.9, is what the USD sums below divide by.
		assertEquals("10.9", phone.text("Доллар США:"));
	}

	@Test
	void pinIsSetAskedOnRestartAndDeleted() throws Exception {
		Phone phone = configured();
		phone.select("Настройка");
		phone.waitFor("Настройки");
		phone.select("3. Пин код");
		phone.waitFor("Пин-код");
		phone.type("Новый код:", "1234");
		phone.press("Ок");
		// The alert confirms that the PIN was set.
		alert(phone, "Пин код успешно установлен.");

		phone = phone.restart();
		phone.waitFor("Вход");
		phone.type("Пин-код:", "1111");
		phone.press("Ок");
		Thread.sleep(300);
		// A wrong code keeps the PIN screen open after 300 ms.
		assertEquals("Вход", phone.current().getTitle());
		phone.type("Пин-код:", "1234");
		phone.press("Ок");
		phone.waitFor("Терминус");

		phone.select("Настройка");
		phone.waitFor("Настройки");
		phone.select("3. Пин код");
		phone.waitFor("Пин-код");
		phone.type("Старый код:", "1234");
		// The right old code with an empty new code deletes the PIN, so the restart opens the main
		// list.
		phone.type("Новый код:", "");
		phone.press("Ок");
		alert(phone, "Пин код успешно удален.");
		phone.restart().waitFor("Терминус");
	}

	/** Opens the payment form of one operator of a category. */
	static void openOperator(Phone phone, String category, String operator) throws Exception {
		phone.select("Оплата услуг");
		phone.waitFor("Категория");
		phone.select(category);
		phone.waitFor(category);
		phone.select(operator);
		phone.waitFor("Платеж");
	}

	/**
	 * Presses Отправить twice. The first press opens a four-item confirmation form whose third
	 * item must be the account; the second press sends.
	 */
	static void sendPayment(Phone phone, String account) throws Exception {
		phone.press("Отправить");
		phone.waitFor(d -> d instanceof Form && ((Form) d).size() == 4, "payment confirmation");
		assertEquals(account, ((StringItem) ((Form) phone.current()).get(2)).getText());
		phone.press("Отправить");
	}

	@Test
	void paymentByCategoryShowsCommissionAndIsAcceptedAndSaved() throws Exception {
		Phone phone = configured();
		openOperator(phone, "Мобильная связь", "Связь-Мобайл");
		phone.type("Номер телефона:", "9212");
		phone.type("Принято(Сомон):", "100");
		phone.press("Отправить");
		// A four-digit number is refused even though a sum is given.
		assertEquals("Неверная длина номера", alert(phone, "номера"));
		phone.press("Ок");
		phone.waitFor("Платеж");

		phone.type("Номер телефона:", "921234567");
		phone.type("Принято(Сомон):", "100");
		// 100 at 2.0% gives 98.0, and 98 / 10.9 ≈ 8.991 shows as 8.99.
		assertEquals("98.0", phone.text("С уч. комисси 2.0%:"));
		assertEquals("8.99", phone.text("В USD:"));
		sendPayment(phone, "921234567");
		// The answer gives the payment number 100001 and the rest, 4902.0.
		assertTrue(alert(phone, "Хотите создать новый платеж ?").startsWith("Платеж 100001 принят. Остаток: 4902.0 сомон."));
		phone.press("Да");
		phone.waitFor("Платеж");
		// The new payment form starts with an empty number.
		assertEquals("", ((TextField) phone.item("Номер телефона:")).getString());
		phone.type("Номер телефона:", "931234567");
		phone.type("Принято(Сомон):", "10");
		sendPayment(phone, "931234567");
		alert(phone, "Хотите создать новый платеж ?");
		phone.press("Нет");
		phone.waitFor("Категория");
		phone.select("Мобильная связь");
		phone.waitFor("Мобильная связь");
		// Paying leaves the three operators of the category as they were.
		assertEquals(3, phone.entries().length);
		phone.press("Назад");
		phone.waitFor("Категория");
		phone.press("Назад");
		phone.waitFor("Терминус");
		phone.select("Текущие платежы");
		phone.waitFor("Текущие платежи");
		assertEquals(2, phone.entries().length);
		// Newest first: the second entry is the first payment, shown as a ten-digit transaction
		// id, two spaces and the account sum 98.0.
		assertTrue(phone.entries()[1].matches("[0-9]{10}  \\[98.0\\]"), phone.entries()[1]);
	}

	@Test
	void quickPaymentFindsTheOperatorByTheLongestPrefix() throws Exception {
		Phone phone = configured();
		phone.select("Оплата услуг");
		phone.waitFor("Категория");
		phone.select("Быстрый платеж");
		phone.waitFor("Быстрый платеж");
		phone.type("Принято(сомон):", "50");
		phone.type("Номер тел./счета:", "123456789");
		phone.press("Отправить");
		// A number that matches no operator prefix is refused with Услуга не определена.
		assertEquals("Услуга не определена", alert(phone, "Услуга"));
		phone.press("Ок");
		phone.waitFor("Быстрый платеж");
		phone.type("Номер тел./счета:", "918123456");
		// 918123456 fits both 91 and 918, and the longer prefix picks Мобиком.
		assertEquals("Мобиком", phone.text("Оператор:"));
		assertEquals("10.9", phone.text("Курс:"));
		// 50 / 10.9 ≈ 4.587 is shown as 4.59.
		assertEquals("4.59", phone.text("В USD"));
		sendPayment(phone, "918123456");
		alert(phone, "Хотите создать новый платеж ?");
		phone.press("Да");
		// Once a new payment is chosen, the first line is reset to "..." or to no text.
		phone.waitFor(d -> "Быстрый платеж".equals(d.getTitle()) && "...".equals(((StringItem) ((Form) d).get(0)).getText()) | ((StringItem) ((Form) d).get(0)).getText() == null, "a new quick payment");
	}

	@Test
	void subscriberBalanceShowsTheAccountInfo() throws Exception {
		Phone phone = configured();
		openOperator(phone, "Мобильная связь", "Связь-Мобайл");
		phone.type("Номер телефона:", "931111111");
		phone.press("Баланс");
		assertEquals("Абонент 931111111 (Связь-Мобайл): платежей 0 на 0.0 сомон", message(phone, "Баланс"));
	}

	/** Pays a mobile operator and goes back to the main list. */
	static void pay(Phone phone, String operator, String account, String sum) throws Exception {
		// Pays through the confirmation form, declines a new payment and returns to the main list.
		openOperator(phone, "Мобильная связь", operator);
		phone.type("Номер телефона:", account);
		phone.type("Принято(Сомон):", sum);
		sendPayment(phone, account);
		alert(phone, "Хотите создать новый платеж ?");
		phone.press("Нет");
		phone.waitFor("Категория");
		phone.press("Назад");
		phone.waitFor("Терминус");
	}

	@Test
	void currentPaymentsAreCheckedCancelledAndDeleted() throws Exception {
		Phone phone = configured();
		pay(phone, "Мобиком", "901234567", "20");
		phone.select("Текущие платежы");
		phone.waitFor("Текущие платежи");
		phone.select("");
		phone.waitFor("Детали");
		// A fresh payment reads Проводится. After an update it reads Проведен, and after a cancel
		// request and another update, Отменен.
		assertEquals("Проводится", phone.text("Статус:"));
		phone.press("Назад");
		phone.waitFor("Текущие платежи");
		phone.press("Обновить");
		alert(phone, "Платежи успешно обновлены");
		phone.press("Ок");
		phone.waitFor("Текущие платежи");
		phone.select("");
		phone.waitFor("Детали");
		assertEquals("Проведен", phone.text("Статус:"));
		phone.press("Отменить");
		phone.waitFor(d -> d instanceof Alert, "the cancel question");
		phone.press("Да");
		assertEquals("Заявка на отмену платежа 100001 принята", alert(phone, "Заявка"));
		phone.press("Ок");
		phone.waitFor("Текущие платежи");
		phone.press("Обновить");
		alert(phone, "Платежи успешно обновлены");
		phone.press("Ок");
		phone.waitFor("Текущие платежи");
		phone.select("");
		phone.waitFor("Детали");
		assertEquals("Отменен", phone.text("Статус:"));
		phone.press("Назад");
		phone.waitFor("Текущие платежи");
		phone.press("Удалить все");
		// Deleting all empties the list at once.
		assertEquals(0, phone.entries().length);
	}

	@Test
	void paymentSearchListsTheMatchingPayments() throws Exception {
		Phone phone = configured();
		pay(phone, "Мобиком", "901112233", "30");
		pay(phone, "Мобиком", "907777777", "40");
		phone.select("Поиск платежа");
		phone.waitFor("Поиск платежа");
		// The partial 90111 matches only the first of the two numbers.
		phone.type("Номер тел./счета", "90111");
		phone.press("Ок");
		phone.waitFor("Результат");
		assertArrayEquals(new String[] { "901112233  [30.0]" }, phone.entries());
		phone.select("901112233");
		phone.waitFor("Детали");
		// The details show the accepted sum with its currency, and the status Проведен.
		assertEquals("30.0 сомон", phone.text("От клиента:"));
		assertEquals("Проведен", phone.text("Статус:"));
	}

	@Test
	void turnoverReportCoversThePeriodFromTheFirstToTheSecondDate() throws Exception {
		Phone phone = configured();
		pay(phone, "Связь-Мобайл", "921234567", "100");
		pay(phone, "Связь-Мобайл", "931234567", "50");
		phone.select("Отчеты");
		phone.waitFor("Отчеты");
		phone.select("3. Оборот за период");
		phone.waitFor(" Оборот за период");
		((DateField) ((Form) phone.current()).get(0)).setDate(new Date(System.currentTimeMillis() - 24L * 3600 * 1000));
		phone.press("Ок");
		phone.waitFor("Результат");
		// One row per operator with the account sum, 98 + 49 = 147.0.
		assertArrayEquals(new String[] { "Связь-Мобайл  [147.0]" }, phone.entries());
		phone.select("Связь-Мобайл");
		phone.waitFor("Детали");
		assertEquals("2", phone.text("Количество:"));
	}

	@Test
	void terminalBalanceIsTheCreditLessThePayments() throws Exception {
		Phone phone = configured();
		pay(phone, "ТелеКом+", "911234567", "250");
		phone.select("Баланс");
		// 5000 − 250 = 4750.0, the same rest FrmMainTest expects.
		assertEquals("Баланс терминала 123456: 4750.0 сомон", message(phone, "Сообщение"));
	}

	@Test
	void messagesAreFetchedReadAndDeleted() throws Exception {
		Phone phone = configured();
		phone.select("Сообщения");
		phone.waitFor("Список сообщений");
		phone.press("Обновить");
		alert(phone, "Новых сообщений: 2");
		phone.press("Ок");
		phone.waitFor("Список сообщений");
		// Both fetched messages are listed, with the news entry first.
		assertArrayEquals(new String[] { "Новости", "Добро пожаловать" }, phone.entries());
		phone.select("Добро пожаловать");
		phone.waitFor("Сообщение");
		assertEquals("Терминал подключен к шлюзу.", phone.text("Добро пожаловать"));
		phone.press("Ок");
		phone.waitFor("Список сообщений");
		phone.press("Назад");
		phone.waitFor("Терминус");
		phone.select("Сообщения");
		phone.waitFor("Список сообщений");
		// After one message is opened, the stored flags differ: 0 for mails[0] and 1 for mails[1].
		assertEquals(0, RecordDatabase.instance.mails[0].flag);
		assertEquals(1, RecordDatabase.instance.mails[1].flag);
		phone.press("Удалить все");
		assertEquals(0, phone.entries().length);
	}

	@Test
	void currencyRatesAreRefreshedAndTrafficIsReset() throws Exception {
		Phone phone = configured();
		phone.select("Допольнительно");
		phone.waitFor("Дополнительно");
		phone.select("1. Курсы валют");
		phone.waitFor("Курсы валют");
		phone.press("Обновить");
		alert(phone, "Курсы валют обновлены");
		phone.press("Ок");
		phone.waitFor("Курсы валют");
		// After the update, the rouble rate reads 0.12.
		assertEquals("0.12", phone.text("Рубль:"));
		phone.press("Назад");
		phone.waitFor("Дополнительно");
		phone.select("2. Моб. траффик");
		phone.waitFor("Моб. траффик");
		assertTrue(phone.text("Входяший:").endsWith(" kb"));
		phone.press("Сбросить");
		// The reset makes the total 0.0 b.
		assertEquals("0.0 b", phone.text("Итого:"));
	}

	@Test
	void parametersLimitTheStoredPayments() throws Exception {
		Phone phone = configured();
		phone.select("Настройка");
		phone.waitFor("Настройки");
		phone.select("1. Параметры");
		phone.waitFor("Параметры");
		// Setting one current payment takes effect by the restart that follows the save.
		phone.type("Кол. записей  в текуших пл.", "1");
		phone.press("Сохранить");
		phone.waitFor("Настройки");
		phone = phone.restart();
		phone.waitFor("Терминус");
		pay(phone, "Мобиком", "901111111", "10");
		pay(phone, "Мобиком", "902222222", "20");
		phone.select("Текущие платежы");
		phone.waitFor("Текущие платежи");
		assertEquals(1, phone.entries().length);
		// Of the two payments, only the latest, 20.0, remains.
		assertTrue(phone.entries()[0].endsWith("[20.0]"));
	}

	@Test
	void commissionOfAllOperatorsOfOneCategoryLeavesTheOthers() throws Exception {
		Phone phone = configured();
		phone.select("Настройка");
		phone.waitFor("Настройки");
		phone.select("4. Комиссия");
		phone.waitFor("Категория");
		phone.select("Интернет и ТВ");
		phone.waitFor("Интернет и ТВ");
		// Все applies the commission to every operator of this category.
		phone.select("Все");
		phone.waitFor("Комиссия");
		((TextBox) phone.current()).setString("3");
		phone.press("Сохранить");
		alert(phone, "Комиссия успешно установлено.");
		phone.press("Ок");
		phone.waitFor("Интернет и ТВ");
		phone.press("Назад");
		phone.waitFor("Категория");
		phone.select("Мобильная связь");
		phone.waitFor("Мобильная связь");
		// Мобильная связь lists four entries here, where the payment list shows three.
		assertEquals(4, phone.entries().length);
		phone.press("Назад");
		phone.waitFor("Категория");
		phone.press("Назад");
		phone.waitFor("Настройки");
		phone.press("Назад");
		phone.waitFor("Терминус");
		openOperator(phone, "Интернет и ТВ", "Кабельное ТВ");
		// The commission label carries the rate: 3.0% now for Кабельное ТВ, and still 2.0% for
		// Связь-Мобайл of the other category.
		phone.text("С уч. комисси 3.0%:");
		phone.press("Назад");
		phone.waitFor("Интернет и ТВ");
		phone.press("Назад");
		phone.waitFor("Категория");
		phone.press("Назад");
		phone.waitFor("Терминус");
		openOperator(phone, "Мобильная связь", "Связь-Мобайл");
		phone.text("С уч. комисси 2.0%:");
	}

	@Test
	void updateCheckOffersTheNewVersionAndLeaves() throws Exception {
		Phone phone = configured();
		phone.select("О программе");
		phone.waitFor("О программе");
		assertTrue(((StringItem) ((Form) phone.current()).get(0)).getText().contains("Версия: 1.0.0."));
		phone.press("Проверить обновление");
		assertEquals("Доступна новая версия 1.1.0", message(phone, "Сообщение"));
		phone.press("Назад");
		phone.waitFor("О программе");
		phone.press("Назад");
		phone.waitFor("Терминус");
		// A balance request comes in between. The second update check still offers the update, and
		// Обновить ends the midlet.
		phone.select("Баланс");
		message(phone, "Сообщение");
		phone.press("Ок");
		phone.waitFor("Терминус");
		phone.select("О программе");
		phone.waitFor("О программе");
		phone.press("Проверить обновление");
		message(phone, "Сообщение");
		phone.press("Обновить");
		phone.waitDestroyed();
	}

	@Test
	void exitAsksAndDestroysTheMidlet() throws Exception {
		Phone phone = configured();
		phone.press("Выход");
		// Exit first asks on a screen titled Подтверждение.
		phone.waitFor("Подтверждение");
		phone.press("Да");
		phone.waitDestroyed();
	}
}
