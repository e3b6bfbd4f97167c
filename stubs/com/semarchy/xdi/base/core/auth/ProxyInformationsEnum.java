// Stand-in for the ETL engine's API (the engine can't be had): the keys of a proxy's settings.
package com.semarchy.xdi.base.core.auth;

public enum ProxyInformationsEnum {
	host, port, username, password
}
