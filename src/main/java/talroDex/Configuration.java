/*
 * Holds site settings in serializable fields: site and host names, server address and port, the
 * bulletin switch and two field-name arrays.
 */
package talroDex;

import java.io.Serializable;

class Configuration implements Serializable {
    String site, dndServer,dndPort,bmHostName, pmHostName;

    boolean enableBulletins;

    String fieldNames[], dndFields[];

    Configuration() { }

    /**
     * Stores the arrays as given, without copying them.
     */
    Configuration(String site, String dndServer, String dndPort, String bmHostName, String pmHostName, boolean enableBulletins, String[] fieldNames, String[] dndFields) {

	this.site = site;

	this.dndServer = dndServer;
	this.dndPort = dndPort;
	
	this.bmHostName = bmHostName;
	this.pmHostName = pmHostName;

	this.enableBulletins = enableBulletins;
	this.fieldNames = fieldNames;
	this.dndFields = dndFields;
    }
}
