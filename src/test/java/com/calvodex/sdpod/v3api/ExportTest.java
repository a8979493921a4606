/*
 * Exports a name-filtered search of projects to files and reads the files back from disk. The
 * output is CSV by default and JSON when export_info asks for it, and an unknown format is
 * refused. ApiImpl's data folder is pointed at a JUnit temporary folder before any request, and
 * exportedFile resolves each answer's file_id and name inside it.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calvodex.sdpod.host.ApiImpl;

class ExportTest extends ServletTestBase
{
	/**
	 * Static, so one folder serves the whole class and the property set from it stays valid for
	 * every test.
	 */
	@TempDir
	static Path dataFolder;

	@Test
	void exportsTheSearchedRowsToCsvAndJsonFiles() throws Exception
	{
		// Set through a system property before the first export, so the exported files land in
		// this folder.
		System.setProperty(ApiImpl.DATA_DIR, dataFolder.toString());
		for (String name : new String[] {"Exported alpha", "Exported beta", "Left out"})
		{
			send("POST", "/projects", new JSONObject().put("project", new JSONObject().put("name", name)));
		}
		JSONObject listInfo = new JSONObject().put("search_criteria", new JSONObject().put("field", "name").put("condition", "sw").put("value", "Exported"));

		Reply csv = send("GET", "/projects/_export", new JSONObject().put("list_info", listInfo));
		assertEquals(200, csv.status);
		// A quoted header line, then the two matching rows; "Left out" fails the sw filter.
		List<String> lines = Files.readAllLines(exportedFile(csv, "projects.csv"), StandardCharsets.UTF_8);
		assertEquals(3, lines.size());
		assertEquals("\"id\",\"name\",\"description\"", lines.get(0));
		// The name is the second column, index 1 after splitting on commas.
		assertEquals("\"Exported alpha\"", lines.get(1).split(",")[1]);
		assertEquals("\"Exported beta\"", lines.get(2).split(",")[1]);

		// The same list_info with export_format json writes projects.json, an array of row objects
		// in the same order as the CSV rows.
		Reply json = send("GET", "/projects/_export", new JSONObject().put("list_info", listInfo).put("export_info", new JSONObject().put("export_format", "json")));
		JSONArray rows = new JSONArray(Files.readString(exportedFile(json, "projects.json")));
		assertEquals(2, rows.length());
		assertEquals("Exported alpha", rows.getJSONObject(0).getString("name"));
		assertEquals("Exported beta", rows.getJSONObject(1).getString("name"));

		// No list_info here; the format alone is enough for the refusal.
		Reply unknown = send("GET", "/projects/_export", new JSONObject().put("export_info", new JSONObject().put("export_format", "xls")));
		assertEquals(400, unknown.status);
		assertEquals(4001, unknown.errorCode());
	}

	/**
	 * The file the answer names, read from the data folder.
	 */
	private static Path exportedFile(Reply reply, String expectedName)
	{
		JSONObject file = reply.body.getJSONObject("export").getJSONObject("result");
		assertEquals(expectedName, file.getString("name"));
		// Files are found at dataFolder/file_id/name.
		return dataFolder.resolve(file.getString("file_id")).resolve(file.getString("name"));
	}
}
