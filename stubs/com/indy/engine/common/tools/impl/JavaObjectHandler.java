// Stand-in for the ETL engine's API (the engine can't be had): what init may register with the engine.
package com.indy.engine.common.tools.impl;

public interface JavaObjectHandler {

	interface InitHandler {
		void addProperty(String name, String key, String value);
	}
}
