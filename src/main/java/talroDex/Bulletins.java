/*
 * Gives every implementing class one shared bulletin connection, bull.
 */
package talroDex;

import BELTETEC.BMBConnection;

interface Bulletins
{
 BMBConnection bull = new BMBConnection();
}
