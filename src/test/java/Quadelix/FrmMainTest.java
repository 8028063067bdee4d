package Quadelix;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
}
