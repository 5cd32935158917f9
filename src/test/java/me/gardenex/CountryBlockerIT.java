/*
 * Tests the CountryBlocker plug-in end to end by running the proxy jar as a child process in a
 * fresh temporary folder. The test then checks both the console output and the config.yml the
 * plug-in leaves behind. The jar paths come from the pluginJar and proxyJar system properties, so
 * the build must set both. run sends all its lines at once and then closes input, which ends the
 * proxy's console loop. reloadPicksUpAHandEdit instead keeps input open so it can edit the file
 * between commands.
 */
package me.gardenex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the stand-in proxy jar in a temporary folder whose plugins/ holds the built plug-in jar,
 * types console lines on its standard input and reads what it prints.
 */
class CountryBlockerIT {
	@TempDir
	Path dir;

	private Process start() throws IOException {
		// plugins/ must exist before the copy, and REPLACE_EXISTING lets a test start the proxy
		// twice in the same folder.
		Files.createDirectories(dir.resolve("plugins"));
		Path jar = Path.of(System.getProperty("pluginJar"));
		Files.copy(jar, dir.resolve("plugins").resolve(jar.getFileName()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// Merging standard error into standard output puts the plug-in's log lines, such as "tried
		// to connect", in the same text the tests search.
		return new ProcessBuilder("java", "-jar", System.getProperty("proxyJar")).directory(dir.toFile()).redirectErrorStream(true).start();
	}

	/** Types the lines, ends the input and returns all the proxy printed. */
	private String run(String... lines) throws Exception {
		Process proxy = start();
		try (Writer in = proxy.outputWriter()) {
			// Closing the writer ends the proxy's standard input, so its readLine returns null and
			// the console loop stops; without this, readAllBytes would block.
			in.write(String.join("\n", lines) + "\n");
		}
		// The output is read to the end before waitFor, so a full output pipe cannot stall the
		// proxy.
		String out = new String(proxy.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		proxy.waitFor();
		return out;
	}

	private Path config() {
		return dir.resolve("plugins/CountryBlocker/config.yml");
	}

	private String configText() throws IOException {
		return Files.readString(config());
	}

	private void writeConfig(String text) throws IOException {
		Files.createDirectories(config().getParent());
		// The fixed msgblock line is the reason the login tests expect, as in "Login refused:
		// Blocked here".
		Files.writeString(config(), "msgblock: Blocked here\n" + text);
	}

	@Test
	void startCopiesBundledFilesAndKeepsAnEditedConfig() throws Exception {
		assertTrue(run().contains("Configuration loaded"));
		// The size check shows that the bundled database was copied with its content, not just
		// created.
		assertTrue(Files.size(dir.resolve("plugins/CountryBlocker/GeoIP.mmdb")) > 1_000_000);
		assertTrue(configText().contains("listcountries: []"));
		writeConfig("listcountries: [DE]\n");
		run();
		// The second start must leave the hand-written file exactly as written rather than restore
		// the defaults.
		assertEquals("msgblock: Blocked here\nlistcountries: [DE]\n", configText());
	}

	@Test
	void listPrintsTheBlacklistedCountries() throws Exception {
		writeConfig("listcountries: [DE, IT]\n");
		assertTrue(run("country list").contains("Those countries are blacklisted : \nDE\nIT\n"));
	}

	@Test
	void addStoresTheCodeUpperCasedOnce() throws Exception {
		// "FR" after "fr" is a duplicate, so codes are compared upper-cased, while the reply
		// echoes the typed "fr"; the three-letter "fra" is rejected.
		String out = run("country add fr", "country add FR", "country add fra");
		assertTrue(out.contains("Country added fr\nThis country is already in the list !\nUnknown country !\n"), out);
		assertTrue(configText().contains("listcountries:\n- FR\n"));
	}

	@Test
	void removeDropsTheCode() throws Exception {
		writeConfig("listcountries: [FR, DE]\n");
		String out = run("country remove fr", "country remove fr");
		assertTrue(out.contains("Country removed fr\nThis country is not in your list !\n"), out);
		assertTrue(configText().contains("listcountries:\n- DE\n"));
	}

	@Test
	// The proxy's input stays open while the reply is awaited, so a missing reply fails here instead of hanging.
	@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void reloadPicksUpAHandEdit() throws Exception {
		Process proxy = start();
		Writer in = proxy.outputWriter();
		BufferedReader out = new BufferedReader(new InputStreamReader(proxy.getInputStream(), StandardCharsets.UTF_8));
		in.write("country add fr\n");
		in.flush();
		while (!out.readLine().equals("Country added fr"));
		// Only the reload that follows can make list show SE instead of FR.
		Files.writeString(config(), configText().replace("FR", "SE"));
		in.write("country reload\ncountry list\n");
		in.close();
		// The remaining lines are joined until the stream ends when the proxy exits after input is
		// closed.
		String rest = out.lines().reduce("", (a, b) -> a + b + "\n");
		assertTrue(rest.contains("Configuration reloaded\nThose countries are blacklisted : \nSE\n"), rest);
	}

	@Test
	void ipAddsListsAndRemovesWhitelistedAddresses() throws Exception {
		String out = run("country ip add 81.2.69.142", "country ip add 81.2.69.142", "country ip");
		assertTrue(out.contains("IP added 81.2.69.142\nThis IP is already in the list !\nThose IPs are whitelisted : \n81.2.69.142\n"), out);
		assertTrue(configText().contains("ipwhitelist:\n- 81.2.69.142\n"));
		// "1.2" is a malformed address and "foo" an unknown subcommand; each gets a hint rather
		// than a change.
		out = run("country ip remove 81.2.69.142", "country ip remove 81.2.69.142", "country ip add 1.2", "country ip foo");
		assertTrue(out.contains("IP removed 81.2.69.142\nThis IP is not in your list !\n"), out);
		assertTrue(out.contains("The IP you set may be incorrect") && out.contains("You can use ADD or REMOVE and then the IP"), out);
		assertTrue(configText().contains("ipwhitelist: []"));
	}

	@Test
	void loginFromAListedCountryIsRefused() throws Exception {
		writeConfig("enable: true\nlogger: true\nlistcountries: [GB]\nipwhitelist: []\n");
		String out = run("login 81.2.69.142", "login 8.8.8.8");
		assertTrue(out.contains("Login refused: Blocked here\n") && out.contains("Login let in\n"), out);
		// The logged address carries port 25565, which the proxy gives every login line.
		assertTrue(out.contains("IP /81.2.69.142:25565 tried to connect from GB"), out);
	}

	@Test
	void whitelistLoggerEnableAndLocalhostBranches() throws Exception {
		writeConfig("enable: true\nlogger: true\nlistcountries: [GB]\nipwhitelist: [81.2.69.142]\n");
		String out = run("login 81.2.69.142", "login 127.0.0.1");
		assertTrue(out.contains("has been whitelisted and is from GB") && out.contains("Login let in"), out);
		assertTrue(out.contains("player /127.0.0.1:25565 is localhost !"), out);
		writeConfig("enable: true\nlogger: false\nlistcountries: [GB]\nipwhitelist: [81.2.69.142]\n");
		// With logger off, the whitelisted address gets in and the other is refused, and neither
		// prints a log line.
		out = run("login 81.2.69.142", "login 2.125.160.216");
		assertFalse(out.contains("whitelisted and is from") || out.contains("tried to connect"), out);
		assertTrue(out.contains("Login refused: Blocked here"), out);
		writeConfig("enable: false\nlogger: true\nlistcountries: [GB]\nipwhitelist: []\n");
		// With enable false, even an address from a listed country is let in and nothing is
		// logged.
		out = run("login 81.2.69.142");
		assertTrue(out.contains("Login let in") && !out.contains("tried to connect"), out);
	}
}
