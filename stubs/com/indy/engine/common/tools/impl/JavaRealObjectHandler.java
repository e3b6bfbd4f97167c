// Stand-in for the ETL engine's API (the engine can't be had): the handler the engine drives.
package com.indy.engine.common.tools.impl;

import com.indy.engine.common.tools.OutputStreamTransformer;

public interface JavaRealObjectHandler<T, M> {

	/** Called once with the metadata, before any object. */
	void init(M metadata, JavaObjectHandler.InitHandler iHandler) throws Exception;

	/** Called for each object. */
	void handleObject(T object, M metadata, OutputStreamTransformer.StatisticHandler sh) throws Exception;
}
