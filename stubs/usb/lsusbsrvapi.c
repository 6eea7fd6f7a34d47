/*
 * Stand-in for liblsusbsrvapi.so, the client library of the USB redirection service (lsusbsrvd). The real
 * service shares this computer's USB devices with remote clients; this one has no devices of its own: it reads
 * them from a plain text file whose path the environment variable LSUSBSRV_DEVICES gives, one device a line:
 *
 *   handle vendor-id product-id class subclass protocol description
 *
 * (ids, class, subclass and protocol in hex, as lsusb prints them; '#' starts a comment). The file is read
 * again at each wait for a change, so a line added is a device plugged in, and a line removed a device pulled
 * out. It keeps each device's state (plugged in, shared and available, connected to a client, unplugged while
 * shared), the callback clients and the remote servers opened through it. It reaches no remote computer, so a
 * remote server stays disconnected.
 */
#include "lsusbsrvapi.h"

#include <errno.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>

/* Error codes of com.calrolia.usb.USBConstants */
#define ERROR_DEVICE_STATE		4
#define ERROR_INVALID_PARAMETER		7
#define ERROR_FILE_NOT_FOUND		12
#define ERROR_DEVICE_NOT_AVAILABLE	14
#define ERROR_DEVICE_IN_USE		15
#define ERROR_DEVICE_NOT_CONNECTED	16
#define ERROR_CONNECTION_REFUSED	23
#define ERROR_INVALID_HANDLE		24
#define ERROR_INIT_STATUS_NEEDED	35
#define ERROR_ALREADY_INITIALIZED	36

#define MAX_DEVICES	64
#define MAX_PEERS	64

typedef struct
{
	char hostname[256];
	int port;
} usbsrv_peer;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t changedCond = PTHREAD_COND_INITIALIZER;
static int initialized = 0;
static int usbPort = 0;
static unsigned changes = 0;
static int lastError = 0, lastExtra = 0;

static usbsrv_device devices[MAX_DEVICES];
static int deviceCount = 0;
static usbsrv_peer clients[MAX_PEERS], servers[MAX_PEERS];
static int clientCount = 0, serverCount = 0;

static int result(int error, int extra)
{
	lastError = error;
	lastExtra = extra;
	return error;
}

static void changed(void)
{
	changes++;
	pthread_cond_broadcast(&changedCond);
}

static usbsrv_device *findDevice(int hDevice)
{
	for (int i = 0; i < deviceCount; i++)
	{
		if (devices[i].handle == hDevice)
		{
			return &devices[i];
		}
	}
	return NULL;
}

static void removeDevice(usbsrv_device *dev)
{
	*dev = devices[--deviceCount];
	changed();
}

/* Reads the device table file and applies what changed since the last read; called with the lock held */
static int readTable(void)
{
	const char *path = getenv("LSUSBSRV_DEVICES");
	FILE *file = (path == NULL ? NULL : fopen(path, "r"));
	if (file == NULL)
	{
		return result(ERROR_FILE_NOT_FOUND, path == NULL ? 0 : errno);
	}
	int seen[MAX_DEVICES] = { 0 };
	char line[512];
	while (fgets(line, sizeof(line), file) != NULL)
	{
		usbsrv_device dev = { 0 };
		int descStart = 0;
		if (line[0] == '#' || sscanf(line, "%d %hx %hx %hhx %hhx %hhx %n", &dev.handle, &dev.vendorId, &dev.productId,
				&dev.deviceClass, &dev.deviceSubclass, &dev.deviceProtocol, &descStart) < 6 || dev.handle <= 0)
		{
			continue;
		}
		usbsrv_device *known = findDevice(dev.handle);
		if (known == NULL && deviceCount < MAX_DEVICES)
		{
			snprintf(dev.description, sizeof(dev.description), "%s", line + descStart);
			dev.description[strcspn(dev.description, "\r\n")] = '\0';
			snprintf(dev.instanceId, sizeof(dev.instanceId), "USB\\VID_%04X&PID_%04X\\%d", dev.vendorId, dev.productId, dev.handle);
			dev.state = USBSRV_PLUGGEDIN;
			known = &devices[deviceCount++];
			*known = dev;
			changed();
		}
		else if (known != NULL && known->state == USBSRV_UNPLUGGED)
		{
			/* Plugged in again while still shared */
			known->state = USBSRV_AVAILABLE;
			changed();
		}
		if (known != NULL)
		{
			seen[known - devices] = 1;
		}
	}
	fclose(file);
	for (int i = deviceCount - 1; i >= 0; i--)
	{
		if (seen[i] || devices[i].state == USBSRV_UNPLUGGED)
		{
			continue;
		}
		if (devices[i].state == USBSRV_PLUGGEDIN)
		{
			removeDevice(&devices[i]);
		}
		else
		{
			/* A shared device pulled out stays in the table until it is unshared */
			devices[i].state = USBSRV_UNPLUGGED;
			devices[i].hClient = 0;
			changed();
		}
	}
	return result(0, 0);
}

/* Opens the device for a call, or sets the error for a bad handle; returns with the lock held */
static usbsrv_device *lockDevice(int hDevice, int *error)
{
	pthread_mutex_lock(&lock);
	usbsrv_device *dev = (initialized ? findDevice(hDevice) : NULL);
	*error = result(!initialized ? ERROR_INIT_STATUS_NEEDED : dev == NULL ? ERROR_INVALID_HANDLE : 0, 0);
	return dev;
}

static int unlockResult(int error)
{
	result(error, 0);
	pthread_mutex_unlock(&lock);
	return error;
}

/* Finds a client or server by host and port, adding it when it is new; returns its handle (from 1) */
static int openPeer(usbsrv_peer *peers, int *count, const char *hostname, int port)
{
	for (int i = 0; i < *count; i++)
	{
		if (strcasecmp(peers[i].hostname, hostname) == 0 && peers[i].port == port)
		{
			return i + 1;
		}
	}
	if (*count == MAX_PEERS)
	{
		return 0;
	}
	snprintf(peers[*count].hostname, sizeof(peers[*count].hostname), "%s", hostname);
	peers[*count].port = port;
	return ++(*count);
}

int usbsrv_version(void)
{
	return USBSRV_VERSION;
}

int usbsrv_last_error(int *extra)
{
	pthread_mutex_lock(&lock);
	int error = lastError;
	*extra = lastExtra;
	pthread_mutex_unlock(&lock);
	return error;
}

int usbsrv_init(void)
{
	pthread_mutex_lock(&lock);
	if (initialized)
	{
		return unlockResult(ERROR_ALREADY_INITIALIZED);
	}
	deviceCount = clientCount = serverCount = 0;
	int error = readTable();
	initialized = (error == 0);
	pthread_mutex_unlock(&lock);
	return error;
}

int usbsrv_deinit(void)
{
	pthread_mutex_lock(&lock);
	int error = (initialized ? 0 : ERROR_INIT_STATUS_NEEDED);
	initialized = 0;
	pthread_cond_broadcast(&changedCond);
	return unlockResult(error);
}

int usbsrv_set_port(int port)
{
	pthread_mutex_lock(&lock);
	if (!initialized)
	{
		return unlockResult(ERROR_INIT_STATUS_NEEDED);
	}
	if (port <= 0 || port > 65535)
	{
		return unlockResult(ERROR_INVALID_PARAMETER);
	}
	usbPort = port;
	return unlockResult(0);
}

int usbsrv_wait_change(unsigned *seen, int timeoutMs, int *isChanged)
{
	pthread_mutex_lock(&lock);
	if (!initialized)
	{
		return unlockResult(ERROR_INIT_STATUS_NEEDED);
	}
	readTable();
	if (changes == *seen)
	{
		struct timespec until;
		clock_gettime(CLOCK_REALTIME, &until);
		until.tv_sec += timeoutMs / 1000;
		until.tv_nsec += (timeoutMs % 1000) * 1000000L;
		if (until.tv_nsec >= 1000000000L)
		{
			until.tv_sec++;
			until.tv_nsec -= 1000000000L;
		}
		pthread_cond_timedwait(&changedCond, &lock, &until);
	}
	*isChanged = (changes != *seen);
	*seen = changes;
	return unlockResult(0);
}

int usbsrv_devices(int hServer, int *handles, int max, int *count)
{
	pthread_mutex_lock(&lock);
	if (!initialized || hServer < 0 || hServer > serverCount)
	{
		return unlockResult(initialized ? ERROR_INVALID_HANDLE : ERROR_INIT_STATUS_NEEDED);
	}
	if (hServer != 0)
	{
		return unlockResult(ERROR_CONNECTION_REFUSED);
	}
	for (*count = 0; *count < deviceCount && *count < max; (*count)++)
	{
		handles[*count] = devices[*count].handle;
	}
	return unlockResult(0);
}

int usbsrv_device_info(int hDevice, usbsrv_device *info)
{
	int error;
	usbsrv_device *dev = lockDevice(hDevice, &error);
	if (dev != NULL)
	{
		*info = *dev;
	}
	return unlockResult(error);
}

int usbsrv_share(int hDevice)
{
	int error;
	usbsrv_device *dev = lockDevice(hDevice, &error);
	if (dev == NULL)
	{
		return unlockResult(error);
	}
	if (dev->state != USBSRV_PLUGGEDIN)
	{
		return unlockResult(ERROR_DEVICE_STATE);
	}
	dev->state = USBSRV_AVAILABLE;
	changed();
	return unlockResult(0);
}

int usbsrv_unshare(int hDevice)
{
	int error;
	usbsrv_device *dev = lockDevice(hDevice, &error);
	if (dev == NULL)
	{
		return unlockResult(error);
	}
	if (dev->state == USBSRV_PLUGGEDIN)
	{
		return unlockResult(ERROR_DEVICE_STATE);
	}
	if (dev->state == USBSRV_UNPLUGGED)
	{
		/* The device is gone: unsharing it drops it from the table */
		removeDevice(dev);
		return unlockResult(ERROR_FILE_NOT_FOUND);
	}
	dev->state = USBSRV_PLUGGEDIN;
	dev->hClient = 0;
	changed();
	return unlockResult(0);
}

/* Checks that a shared device can take a connection; called with the lock held */
static int connectable(const usbsrv_device *dev)
{
	switch (dev->state)
	{
		case USBSRV_AVAILABLE:
			return 0;
		case USBSRV_CONNECTED:
			return ERROR_DEVICE_IN_USE;
		case USBSRV_UNPLUGGED:
			return ERROR_DEVICE_NOT_AVAILABLE;
		default:
			return ERROR_DEVICE_STATE;
	}
}

int usbsrv_connect_client(int hDevice, int hClient)
{
	int error;
	usbsrv_device *dev = lockDevice(hDevice, &error);
	if (dev == NULL)
	{
		return unlockResult(error);
	}
	if (hClient <= 0 || hClient > clientCount)
	{
		return unlockResult(ERROR_INVALID_HANDLE);
	}
	if ((error = connectable(dev)) != 0)
	{
		return unlockResult(error);
	}
	dev->state = USBSRV_CONNECTED;
	dev->hClient = hClient;
	changed();
	return unlockResult(0);
}

int usbsrv_connect_server(int hDevice, int hServer)
{
	int error;
	usbsrv_device *dev = lockDevice(hDevice, &error);
	if (dev == NULL)
	{
		return unlockResult(error);
	}
	if (hServer <= 0 || hServer > serverCount)
	{
		return unlockResult(ERROR_INVALID_HANDLE);
	}
	if ((error = connectable(dev)) != 0)
	{
		return unlockResult(error);
	}
	/* No remote server is reachable from the stand-in */
	return unlockResult(ERROR_CONNECTION_REFUSED);
}

int usbsrv_disconnect(int hDevice)
{
	int error;
	usbsrv_device *dev = lockDevice(hDevice, &error);
	if (dev == NULL)
	{
		return unlockResult(error);
	}
	if (dev->state != USBSRV_CONNECTED)
	{
		return unlockResult(ERROR_DEVICE_NOT_CONNECTED);
	}
	dev->state = USBSRV_AVAILABLE;
	dev->hClient = 0;
	changed();
	return unlockResult(0);
}

int usbsrv_client_open(const char *hostname, int port, int *hClient)
{
	pthread_mutex_lock(&lock);
	if (!initialized)
	{
		return unlockResult(ERROR_INIT_STATUS_NEEDED);
	}
	*hClient = openPeer(clients, &clientCount, hostname, port);
	return unlockResult(*hClient == 0 ? ERROR_INVALID_PARAMETER : 0);
}

int usbsrv_clients(int *handles, int max, int *count)
{
	pthread_mutex_lock(&lock);
	if (!initialized)
	{
		return unlockResult(ERROR_INIT_STATUS_NEEDED);
	}
	for (*count = 0; *count < clientCount && *count < max; (*count)++)
	{
		handles[*count] = *count + 1;
	}
	return unlockResult(0);
}

int usbsrv_client_info(int hClient, char *hostname, int size, int *port, int *state)
{
	pthread_mutex_lock(&lock);
	if (!initialized || hClient <= 0 || hClient > clientCount)
	{
		return unlockResult(initialized ? ERROR_INVALID_HANDLE : ERROR_INIT_STATUS_NEEDED);
	}
	snprintf(hostname, size, "%s", clients[hClient - 1].hostname);
	*port = clients[hClient - 1].port;
	*state = USBSRV_SERVER_CONNECTED;
	return unlockResult(0);
}

int usbsrv_server_open(const char *hostname, int port, int *hServer)
{
	pthread_mutex_lock(&lock);
	if (!initialized)
	{
		return unlockResult(ERROR_INIT_STATUS_NEEDED);
	}
	*hServer = openPeer(servers, &serverCount, hostname, port);
	return unlockResult(*hServer == 0 ? ERROR_INVALID_PARAMETER : 0);
}

int usbsrv_server_state(int hServer, int *state)
{
	pthread_mutex_lock(&lock);
	if (!initialized || hServer <= 0 || hServer > serverCount)
	{
		return unlockResult(initialized ? ERROR_INVALID_HANDLE : ERROR_INIT_STATUS_NEEDED);
	}
	*state = USBSRV_SERVER_DISCONNECTED;
	return unlockResult(0);
}
