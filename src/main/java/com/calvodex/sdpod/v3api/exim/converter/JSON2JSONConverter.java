/*
 * Writes exported records as one JSON array, with each record written in full with indentation,
 * separated by commas and closed by a bracket at the end.
 */
package com.calvodex.sdpod.v3api.exim.converter;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.List;

public class JSON2JSONConverter extends JSON2NConverter {

	PrintWriter printWriter;
	boolean sepAdded = false;
	public JSON2JSONConverter(Entity entity, OutputStream outputStream, List<String> fields) {
		super(entity, outputStream, fields);
		printWriter = new PrintWriter(outputStream);
	}

	@Override
	public void startConversion() throws IOException {
		printWriter.write("[\n  ");
		// Marks the first record as needing no separator; after each record the flag is reset so
		// the next one is preceded by ",\n  ". For example, two records A and B give [ A , B ].
		sepAdded = true;

	}

	@Override
	public void convertJSON(EntityBeanObject beanObject) {
		if(!sepAdded) {
			printWriter.write(",\n  ");
		}
		beanObject.write(printWriter, 2,2);
		sepAdded = false;

	}

	@Override
	public void endConversion() throws IOException {
		printWriter.write("\n]");	
		printWriter.close();
	}

}
