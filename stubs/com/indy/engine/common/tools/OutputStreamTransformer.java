// Stand-in for the ETL engine's API (the engine can't be had): where statistics are reported.
package com.indy.engine.common.tools;

public interface OutputStreamTransformer {

	interface StatisticHandler {
		void handle(String name, long value);
	}
}
