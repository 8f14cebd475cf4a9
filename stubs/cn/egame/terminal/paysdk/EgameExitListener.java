// Stand-in for the Egame pay SDK's exit listener (a billing service not in this project).
package cn.egame.terminal.paysdk;

public interface EgameExitListener {
	void exit();

	void cancel();
}
