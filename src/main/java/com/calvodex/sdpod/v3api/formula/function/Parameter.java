/*
 * Builds the Type checkers that describe formula function parameters. Each factory wraps an
 * instanceof test and a display name in a new anonymous Type. Or combines several checkers: a
 * value passes if any member accepts it, and the names are joined with "|". For example,
 * DateOrDateTime reports "DATE|DATETIME".
 */
package com.calvodex.sdpod.v3api.formula.function;

import java.time.LocalDate;
import java.time.ZonedDateTime;

import org.json.JSONArray;

public class Parameter {

	/**
	 * Re-wraps a lambda-built checker, whose name would be the interface default, so that it
	 * reports typeName instead.
	 */
	private static Type createType(Type checker, String typeName) {
		return new Type() {
			@Override
			public boolean check(Object obj) {
				return checker.check(obj);
			}

			@Override
			public String getTypeName() {
				return typeName;
			}
		};
	}

	/**
	 * Class.isInstance is false for null, so null fails every checker here except Generic.
	 */
	public static Type String() {return createType(String.class::isInstance,"STRING");	}
	public static Type Number() {return createType(Number.class::isInstance,"NUMBER");}
	public static Type Date() {return createType(LocalDate.class::isInstance,"DATE");}
	public static Type DateTime() {return createType(ZonedDateTime.class::isInstance,"DATETIME");}
	public static Type Boolean()  {return createType(Boolean.class::isInstance,"BOOLEAN");}
	/**
	 * The lambda ignores its argument, so any object, null included, passes.
	 */
	public static Type Generic() {return createType(obj->true, "ANY");}

	public static Type Or(Type... types){
		return new Parameter.Or(types);
	}

	public static Type DateOrDateTime() {return Parameter.Or(Parameter.Date(),DateTime());
	}

	/**
	 * The reported name is "STRING|NUMBER|DATE|DATETIME".
	 */
	public static Type DateTypes() {return Or(String(),Number(),Date(),DateTime());
	}

	public static Type Collection() {return createType(JSONArray.class::isInstance,"COLLECTION");
	}

	private static class Or implements Type {
		private final Type[] types;
		Or(Type... types){
			this.types = types;
		}

		@Override
		public boolean check(Object check) {
			// Stops at the first member that accepts the value. An Or with no members accepts
			// nothing and is named "".
			for (Type paramType : types) {
				if(paramType.check(check))
					return true;
			}
			return false;
		}

		@Override
		public String getTypeName() {
			StringBuilder builder = new StringBuilder();
			for(int i=0;i<types.length;i++){
				if(i>0)
					builder.append("|");
				builder.append(types[i].getTypeName());
			}
			return builder.toString();
		}
	}
}
