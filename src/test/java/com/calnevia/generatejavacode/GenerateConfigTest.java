/*
 * Tests the spreadsheet exporter end to end by running its main class in a child JVM inside a
 * temporary folder. Before each test, config() creates in/, server/ and client/ and a
 * config.properties pointing at them. Each test then writes workbooks into in/ with workbook(),
 * calls run(), and checks the printed text and the JSON and Lua files produced.
 */
package com.calnevia.generatejavacode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenerateConfigTest {

	@TempDir
	Path dir;

	@Test
	void exportsServerJsonAndClientLua() throws Exception {
		// Row 0 holds per-column flags: s or S sends a column to the server JSON, c or C to the
		// client Lua, and a null flag drops it from both. Row 1 holds types, row 2 holds names,
		// and row 3 is absent; data starts at row 4.
		workbook("items.xlsx", "tb_item_info", new Object[][] {
			{ "sc", "S", "C", "sC", "sc", "sc", "c", "s", "Sc", null, "" },
			{ "int", "long", "float", "boolean", "String", "int[]", "String[]", "boolean[]", "float[]", "String" },
			{ "ItemId", "big", "rate", "on", "text", "ids", "tags", "flags", "fs", "note" },
			null,
			{ 3.9, 12345678901.0, 1.5, true, "a\"b\\c\ny道", "1#2.7#3", "x\"#y", "true#false", "0.5#2.5", "hidden" },
			{ null, 99.0, 9.5, true, "dropped", "9", "z", "true", "9.5", "hidden" },
			{ 7.0, null, null, false, null, 9.0, "", null, "", null } });

		// The child runs with an ASCII default charset, so the 道 read back as UTF-8 shows the
		// outputs are written in UTF-8 rather than the platform default.
		String out = run();

		assertTrue(out.contains("导完啦~"), out);
		// Both sides are parsed so key order and spacing don't matter. The row with a null first
		// cell is gone, 3.9 and 2.7 are truncated to 3 and 2, "ItemId" becomes "itemId", and empty
		// cells become 0, "" or [].
		assertEquals(JSON.parseObject("{\"tb\":\"tb_item_info\",\"param\":["
				+ "{\"itemId\":3,\"big\":12345678901,\"on\":true,\"text\":\"a\\\"b\\\\c\\ny道\",\"ids\":[1,2,3],\"flags\":[true,false],\"fs\":[0.5,2.5]},"
				+ "{\"itemId\":7,\"big\":0,\"on\":false,\"text\":\"\",\"ids\":[9],\"flags\":[],\"fs\":[]}]}"),
				JSON.parseObject(read("server/tb_item_info.json")));
		// In Lua, booleans become 1 or 0, the newline is written as a backslash followed by a real
		// newline, and tb_item_info is named TbItemInfo.
		assertEquals("local TbItemInfo = {\n"
				+ "\t{ itemId=3, rate=1.5, on=1, text=\"a\\\"b\\\\c\\\ny道\", ids={1,2,3}, tags={\"x\\\"\",\"y\"}, fs={0.5,2.5} },\n"
				+ "\t{ itemId=7, rate=0.0, on=0, text=\"\", ids={9}, tags={}, fs={} }\n"
				+ "}\nreturn TbItemInfo", read("client/TbItemInfo.lua"));
	}

	@Test
	void clearsOutputsAndSkipsLockHiddenBrokenAndUnflaggedFiles() throws Exception {
		Object[][] sheet = { { "sc" }, { "int" }, { "id" }, null, { 1.0 } };
		workbook("real.xlsx", "tb_real", sheet);
		workbook("~$real.xlsx", "tb_lock", sheet);
		workbook(".real.xlsx", "tb_hidden", sheet);
		workbook("plain.xlsx", "tb_plain", new Object[][] { { "x" }, { "int" }, { "id" }, null, { 1.0 } });
		Files.writeString(dir.resolve("in/broken.xlsx"), "not a workbook");
		Files.writeString(dir.resolve("server/old.json"), "{}");
		Files.writeString(dir.resolve("client/Old.lua"), "");

		String out = run();

		assertTrue(out.contains("导完啦~"), out);
		// The broken workbook prints an exception, yet the run still reaches the finishing
		// message.
		assertTrue(out.contains("Exception"), out);
		// Only tb_real is written; old.json and Old.lua were removed, and the lock, hidden and
		// flagless files produced nothing.
		assertEquals("[tb_real.json]", Arrays.toString(dir.resolve("server").toFile().list()));
		assertEquals("[TbReal.lua]", Arrays.toString(dir.resolve("client").toFile().list()));
	}

	@Test
	void reportsBadCellAndMissingInputFolder() throws Exception {
		workbook("bad.xlsx", "tb_bad", new Object[][] { { "s", "s" }, { "int", "int" }, { "a", "b" }, null, { 1.0, "abc" } });

		String out = run();

		// The text "abc" in an int column sits at 0-based row 4, cell 1, and is reported as row 5,
		// cell 2.
		assertTrue(out.contains("table: bad.xlsx; sheet: tb_bad\n\t---> row index:5, cell index:2"), out);
		assertFalse(out.contains("导完啦~"), out);

		Files.writeString(dir.resolve("config.properties"), "filePath=missing/\noutputServerPath=server/\noutputClientPath=client/\n");
		out = run();

		assertTrue(out.contains("路径不是文件夹：missing/"), out);
		assertEquals(0, dir.resolve("server").toFile().list().length);
		assertEquals(0, dir.resolve("client").toFile().list().length);
	}

	@BeforeEach
	void config() throws Exception {
		for (String folder : new String[] { "in", "server", "client" }) {
			Files.createDirectory(dir.resolve(folder));
		}
		Files.writeString(dir.resolve("config.properties"), "filePath=in/\noutputServerPath=server/\noutputClientPath=client/\n");
	}

	/** Writes a workbook into in/ whose one sheet holds the rows; a null row or cell is left out. */
	private void workbook(String name, String sheetName, Object[][] rows) throws Exception {
		// The workbook is written under in/ because config.properties names that folder relative
		// to the child's working directory.
		try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(dir.resolve("in").resolve(name))) {
			XSSFSheet sheet = wb.createSheet(sheetName);
			for (int r = 0; r < rows.length; r++) {
				for (int c = 0; rows[r] != null && c < rows[r].length; c++) {
					Object v = rows[r][c];
					// An existing row is reused so that later cells don't replace the row made for
					// earlier ones.
					XSSFRow row = sheet.getRow(r) == null ? sheet.createRow(r) : sheet.getRow(r);
					if (v instanceof Double) {
						row.createCell(c).setCellValue((Double) v);
					} else if (v instanceof Boolean) {
						row.createCell(c).setCellValue((Boolean) v);
					} else if (v != null) {
						row.createCell(c).setCellValue((String) v);
					}
				}
			}
			wb.write(out);
		}
	}

	/** Runs GenerateConfig.main in a child JVM with an ASCII default charset in the temporary folder; returns what it printed. */
	private String run() throws Exception {
		// Merging stderr lets exception traces reach the returned text, and stdout is forced to
		// UTF-8 to match the decoding below.
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Dfile.encoding=US-ASCII", "-Dsun.stdout.encoding=UTF-8",
				"-cp", System.getProperty("java.class.path"), GenerateConfig.class.getName())
				.directory(dir.toFile()).redirectErrorStream(true).start();
		// All output is read before waiting so that a full pipe can't block the child.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		return out;
	}

	private String read(String file) throws Exception {
		return Files.readString(dir.resolve(file));
	}
}
