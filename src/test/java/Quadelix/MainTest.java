package Quadelix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MainTest {
	@Test
	void logInStoresTheSettingsAndOpensTheMainList() throws Exception {
		Phone phone = Phone.start("Quadelix.Main");
		phone.waitFor("Авторизация");
		phone.type("№ Терминала:", "12345");
		phone.type("Логин:", "Kassa");
		phone.type("Пароль:", "secret");
		phone.press("Ок");
		Thread.sleep(300);
		assertEquals("Авторизация", phone.current().getTitle());

		phone.type("№ Терминала:", "123456");
		phone.press("Ок");
		phone.waitFor("Терминус");
		RecordDatabase.instance.mode = 0;
		RecordDatabase.instance.loadSettings();
		assertEquals(123456, RecordDatabase.instance.mode);
		assertEquals("kassa", RecordDatabase.instance.accountName);
		assertEquals("5ebe2294ecd0e0f08eab7690d2a6ee69", RecordDatabase.instance.accountNumber);
	}
}
