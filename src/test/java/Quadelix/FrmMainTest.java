package Quadelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.jupiter.api.Test;

/** Program 2's jobs, run from its start in MicroEmulator against the gateway stand-in. */
class FrmMainTest {
	@Test
	void logInStoresTheSettingsAndOpensTheMainScreen() throws Exception {
		Phone phone = Phone.start("Quadelix.frmMain");
		phone.waitFor("Авторизация");
		phone.type("Логин:", "kassa");
		phone.type("Пароль:", "secret");
		phone.type("№ Терминала:", "12345");
		phone.press("Ок");
		Thread.sleep(300);
		assertEquals("Авторизация", phone.current().getTitle());

		phone.type("№ Терминала:", "123456");
		phone.press("Ок");
		phone.waitFor("Терминус");
		TerminalStore.instance.terminalId = 0;
		TerminalStore.instance.loadSettings();
		assertEquals(123456, TerminalStore.instance.terminalId);
		assertEquals("kassa", TerminalStore.instance.login);
		assertEquals("5ebe2294ecd0e0f08eab7690d2a6ee69", TerminalStore.instance.password);
	}

	static String popup(Phone phone, String part) throws InterruptedException {
		return MainTest.alert(phone, part);
	}

	/** Logs in and loads the configuration (job B3), ending on the main screen. */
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
		phone.activate("Оплата услуг");
		phone.waitFor("Оплата услуг");
		assertEquals("[Быстрый платеж, Мобильная связь, Интернет и ТВ, Коммунальные услуги]", java.util.Arrays.toString(phone.entries()));
		phone.press("Назад");
		phone.waitFor("Терминус");
		phone.activate("Дополнительно");
		phone.waitFor("Дополнительно");
		phone.select("Курсы валют");
		phone.waitFor("Курсы валют");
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
		phone.type("Номер телефона:", "9212");
		phone.press("Отправить");
		assertEquals("Неверная длина номера", popup(phone, "номера"));
		phone.press("Ок");
		phone.waitFor("Платеж");
		phone.type("Номер телефона:", "921234567");
		phone.type("Принято, сомони:", "1");
		phone.press("Отправить");
		assertEquals("Минимальная сумма к оплате 5 сомон", popup(phone, "сумма"));
		phone.press("Ок");
		phone.waitFor("Платеж");

		phone.type("Принято, сомони:", "100");
		assertEquals("98.0", phone.text("На счет:"));
		assertEquals("8.99", phone.text("В USD:"));
		assertEquals("2.0", phone.text("Комиссия 2%:"));
		phone.press("Отправить");
		popup(phone, "Отправить платеж ?");
		phone.press("Да");
		phone.waitFor(d -> MainTest.text(d).startsWith("Платеж 100001 принят. Остаток: 4902.0"), "the answer");
		phone.press("Нет");
		phone.waitFor("Операторы");
		TerminalStore.instance.clearList("payments");
		TerminalStore.instance.loadPayments();
		PaymentData stored = (PaymentData) TerminalStore.instance.getList("payments").first();
		assertEquals("100001", stored.totalSum);
		assertEquals("98.0", stored.providerSum);
		assertEquals(0, stored.status);
	}
}
