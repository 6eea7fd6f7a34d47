/*
 * Stand-in for lsusbsrvd, the USB redirection service that shares this computer's USB devices over the
 * network. USBManager only looks for a running process of this name before it loads liblsusbsrvapi.so;
 * the stand-in redirector keeps its devices in that library, so this process has nothing more to do than
 * run until it is stopped (SIGTERM or SIGINT).
 */
#include <unistd.h>

int main(void)
{
	for (;;)
	{
		pause();
	}
	return 0;
}
