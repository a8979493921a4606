/*
 * Writes exported records as CSV. It first writes a header row of field display names, then one
 * row per record with the values found by following each field path, and closes the writer at the
 * end.
 */
package com.calvodex.sdpod.v3api.exim.converter;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.io.writer.CSVWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class JSON2CSVConverter extends JSON2NConverter {
	private CSVWriter csvWriter = null;

	public JSON2CSVConverter(Entity entity, OutputStream outputStream, List<String> fields) {
		super(entity, outputStream, fields);
		csvWriter = new CSVWriter(outputStream, 2, ',', '\"', true);
	}

	@Override
	public void startConversion() throws IOException {
		fields.forEach(field -> csvWriter.write(getDisplayNameForField(field)));
		csvWriter.newLine();

	}

	@Override
	public void convertJSON(EntityBeanObject beanObject) {
		fields.forEach(field -> csvWriter.write(getValueFromJSON(entity, beanObject, field)));
		csvWriter.newLine();
	}

	@Override
	public void endConversion() throws IOException {
		// Overrides the base class, which would close only the raw output stream.
		csvWriter.close();
	}

}
