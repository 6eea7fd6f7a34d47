/*
 * API of the stand-in for liblsusbsrvapi.so, the USB redirection service's client library (see lsusbsrvapi.c).
 * Every call returns 0 or an error code of com.calrolia.usb.USBConstants, which is also kept as the last error.
 */
#ifndef LSUSBSRVAPI_H
#define LSUSBSRVAPI_H

/* Device states, numbered as com.calrolia.usb.USBDeviceState */
#define USBSRV_PLUGGEDIN	0
#define USBSRV_AVAILABLE	3
#define USBSRV_UNPLUGGED	5
#define USBSRV_CONNECTED	6

/* Server and client states, numbered as com.calrolia.usb.USBServerState */
#define USBSRV_SERVER_CONNECTED		0
#define USBSRV_SERVER_DISCONNECTED	1

/* Packed version: major in the high 16 bits, minor in the low 16 bits */
#define USBSRV_VERSION	0x00010000

typedef struct
{
	int handle;
	unsigned short vendorId, productId;
	unsigned char deviceClass, deviceSubclass, deviceProtocol;
	char description[128];
	char instanceId[32];
	int state;
	int hClient;
} usbsrv_device;

int usbsrv_version(void);
int usbsrv_last_error(int *extra);

/* Reads the device table from the file that LSUSBSRV_DEVICES names */
int usbsrv_init(void);
int usbsrv_deinit(void);
int usbsrv_set_port(int port);

/* Reads the device table again and waits up to timeoutMs for a change after the one *seen counts */
int usbsrv_wait_change(unsigned *seen, int timeoutMs, int *changed);

/* Lists the devices of a server: 0 is this computer */
int usbsrv_devices(int hServer, int *handles, int max, int *count);
int usbsrv_device_info(int hDevice, usbsrv_device *info);
int usbsrv_share(int hDevice);
int usbsrv_unshare(int hDevice);
int usbsrv_connect_client(int hDevice, int hClient);
int usbsrv_connect_server(int hDevice, int hServer);
int usbsrv_disconnect(int hDevice);

int usbsrv_client_open(const char *hostname, int port, int *hClient);
int usbsrv_clients(int *handles, int max, int *count);
int usbsrv_client_info(int hClient, char *hostname, int size, int *port, int *state);

int usbsrv_server_open(const char *hostname, int port, int *hServer);
int usbsrv_server_state(int hServer, int *state);

#endif
