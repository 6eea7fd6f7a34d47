/*
 * Stand-in for libCalroliaUSB.so, the JNI wrapper that gives com.calrolia.usb's native methods the USB
 * redirection service's API. It is built over the stand-in liblsusbsrvapi.so (lsusbsrvapi.h): devices are
 * handed to Java through USBDevice.getDevice, callback clients through USBCallbackClient.getCallbackClient,
 * states as ordinals of USBDeviceState and USBServerState, and errors thrown as USBException with the API's
 * error code.
 */
#include <jni.h>

#include "lsusbsrvapi.h"

#define MAX_HANDLES	64

/* Set by stopUSBMonitor, cleared when the service starts */
static volatile int monitorStopped = 0;

/* After a stop, the monitor ends once no device is shared, or after this many waits (2 s) without a change */
#define MAX_QUIET_WAITS	8

/* Throws a USBException for an error of the API, with its extra error; returns JNI_FALSE for the caller */
static jboolean throwUSBException(JNIEnv *env, const char *message, int error)
{
	int extra;
	usbsrv_last_error(&extra);
	jclass cls = (*env)->FindClass(env, "com/calrolia/usb/USBException");
	jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;II)V");
	jobject ex = (*env)->NewObject(env, cls, init, (*env)->NewStringUTF(env, message), error, extra);
	(*env)->Throw(env, (jthrowable)ex);
	return JNI_FALSE;
}

static void checkError(JNIEnv *env, int error, const char *message)
{
	if (error != 0)
	{
		throwUSBException(env, message, error);
	}
}

static jint getHandle(JNIEnv *env, jobject self, const char *field)
{
	return (*env)->GetIntField(env, self, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), field, "I"));
}

static void setStringField(JNIEnv *env, jclass cls, jobject obj, const char *field, const char *value)
{
	(*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, cls, field, "Ljava/lang/String;"), (*env)->NewStringUTF(env, value));
}

static jobject callbackClient(JNIEnv *env, int hClient)
{
	char hostname[256];
	int port, state;
	int error = usbsrv_client_info(hClient, hostname, sizeof(hostname), &port, &state);
	if (error != 0)
	{
		throwUSBException(env, "Unable to get the USB callback client", error);
		return NULL;
	}
	jclass cls = (*env)->FindClass(env, "com/calrolia/usb/USBCallbackClient");
	jmethodID get = (*env)->GetStaticMethodID(env, cls, "getCallbackClient", "(ILjava/lang/String;II)Lcom/calrolia/usb/USBCallbackClient;");
	return (*env)->CallStaticObjectMethod(env, cls, get, hClient, (*env)->NewStringUTF(env, hostname), port, state);
}

/* Whether a device of this computer is still shared (available, connected or unplugged while shared) */
static int isAnyShared(void)
{
	int handles[MAX_HANDLES], count;
	usbsrv_device info;
	if (usbsrv_devices(0, handles, MAX_HANDLES, &count) != 0)
	{
		return 0;
	}
	for (int i = 0; i < count; i++)
	{
		if (usbsrv_device_info(handles[i], &info) == 0 && info.state != USBSRV_PLUGGEDIN)
		{
			return 1;
		}
	}
	return 0;
}

/* USBManager */

JNIEXPORT jint JNICALL Java_com_calrolia_usb_USBManager_getLibraryVersion(JNIEnv *env, jclass cls)
{
	return usbsrv_version();
}

JNIEXPORT jboolean JNICALL Java_com_calrolia_usb_USBManager_startUSB(JNIEnv *env, jclass cls)
{
	int error = usbsrv_init();
	if (error != 0)
	{
		return throwUSBException(env, "Unable to start the USB service", error);
	}
	monitorStopped = 0;
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_calrolia_usb_USBManager_stopUSB(JNIEnv *env, jclass cls)
{
	return usbsrv_deinit() == 0;
}

JNIEXPORT jboolean JNICALL Java_com_calrolia_usb_USBManager_setPort(JNIEnv *env, jclass cls, jint port)
{
	return usbsrv_set_port(port) == 0;
}

JNIEXPORT jint JNICALL Java_com_calrolia_usb_USBManager_getLastError(JNIEnv *env, jclass cls)
{
	int extra;
	return usbsrv_last_error(&extra);
}

JNIEXPORT jintArray JNICALL Java_com_calrolia_usb_USBManager_getLastErrorCodes(JNIEnv *env, jclass cls)
{
	jint codes[2];
	int extra;
	codes[0] = usbsrv_last_error(&extra);
	codes[1] = extra;
	jintArray result = (*env)->NewIntArray(env, 2);
	(*env)->SetIntArrayRegion(env, result, 0, 2, codes);
	return result;
}

JNIEXPORT void JNICALL Java_com_calrolia_usb_USBManager_runUSBMonitor(JNIEnv *env, jobject self)
{
	jmethodID update = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "updateUSBCache", "()Z");
	unsigned seen = 0;
	int isChanged, quiet = 0;
	/* Once stopped, it goes on delivering the changes of the devices still shared, as the manager unshares them */
	while (!monitorStopped || (quiet < MAX_QUIET_WAITS && isAnyShared()))
	{
		int error = usbsrv_wait_change(&seen, 250, &isChanged);
		if (error != 0)
		{
			throwUSBException(env, "Unable to monitor USB devices", error);
			return;
		}
		quiet = (isChanged || !monitorStopped ? 0 : quiet + 1);
		if (isChanged)
		{
			(*env)->CallBooleanMethod(env, self, update);
			if ((*env)->ExceptionCheck(env))
			{
				return;
			}
		}
	}
	/* A change made after the last wait, such as the unsharing of the last shared device, is delivered too */
	if (usbsrv_wait_change(&seen, 0, &isChanged) == 0 && isChanged)
	{
		(*env)->CallBooleanMethod(env, self, update);
	}
}

JNIEXPORT void JNICALL Java_com_calrolia_usb_USBManager_stopUSBMonitor(JNIEnv *env, jobject self, jboolean force)
{
	monitorStopped = 1;
}

/* USBServer */

JNIEXPORT jobjectArray JNICALL Java_com_calrolia_usb_USBServer_getDevicesImpl(JNIEnv *env, jobject self)
{
	int handles[MAX_HANDLES], count;
	int hServer = getHandle(env, self, "hServer");
	int error = usbsrv_devices(hServer, handles, MAX_HANDLES, &count);
	if (error != 0)
	{
		throwUSBException(env, "Unable to list the USB devices", error);
		return NULL;
	}
	jclass cls = (*env)->FindClass(env, "com/calrolia/usb/USBDevice");
	jmethodID get = (*env)->GetStaticMethodID(env, cls, "getDevice", "(II)Lcom/calrolia/usb/USBDevice;");
	jobjectArray result = (*env)->NewObjectArray(env, count, cls, NULL);
	for (int i = 0; i < count; i++)
	{
		usbsrv_device info;
		if (usbsrv_device_info(handles[i], &info) != 0)
		{
			continue;
		}
		jobject dev = (*env)->CallStaticObjectMethod(env, cls, get, hServer, info.handle);
		(*env)->SetShortField(env, dev, (*env)->GetFieldID(env, cls, "vendorID", "S"), (jshort)info.vendorId);
		(*env)->SetShortField(env, dev, (*env)->GetFieldID(env, cls, "productID", "S"), (jshort)info.productId);
		(*env)->SetByteField(env, dev, (*env)->GetFieldID(env, cls, "deviceClass", "B"), (jbyte)info.deviceClass);
		(*env)->SetByteField(env, dev, (*env)->GetFieldID(env, cls, "deviceSubclass", "B"), (jbyte)info.deviceSubclass);
		(*env)->SetByteField(env, dev, (*env)->GetFieldID(env, cls, "deviceProtocol", "B"), (jbyte)info.deviceProtocol);
		setStringField(env, cls, dev, "deviceDesc", info.description);
		setStringField(env, cls, dev, "instanceId", info.instanceId);
		(*env)->SetObjectArrayElement(env, result, i, dev);
		(*env)->DeleteLocalRef(env, dev);
	}
	return result;
}

JNIEXPORT jint JNICALL Java_com_calrolia_usb_USBServer_refreshImpl(JNIEnv *env, jobject self)
{
	int state;
	int error = usbsrv_server_state(getHandle(env, self, "hServer"), &state);
	if (error != 0)
	{
		throwUSBException(env, "Unable to refresh the USB server", error);
		return -1;
	}
	return state;
}

JNIEXPORT jint JNICALL Java_com_calrolia_usb_USBServer_getServerHandle(JNIEnv *env, jclass cls, jstring hostname, jint port)
{
	int hServer;
	const char *host = (*env)->GetStringUTFChars(env, hostname, NULL);
	int error = usbsrv_server_open(host, port, &hServer);
	(*env)->ReleaseStringUTFChars(env, hostname, host);
	if (error != 0)
	{
		throwUSBException(env, "Unable to open the USB server", error);
		return 0;
	}
	return hServer;
}

/* USBDevice */

JNIEXPORT jstring JNICALL Java_com_calrolia_usb_USBDevice_getDisplayTextImpl(JNIEnv *env, jobject self)
{
	usbsrv_device info;
	if (usbsrv_device_info(getHandle(env, self, "hDevice"), &info) != 0)
	{
		return NULL;
	}
	return (*env)->NewStringUTF(env, info.description);
}

JNIEXPORT jint JNICALL Java_com_calrolia_usb_USBDevice_refreshImpl(JNIEnv *env, jobject self)
{
	usbsrv_device info;
	int error = usbsrv_device_info(getHandle(env, self, "hDevice"), &info);
	if (error != 0)
	{
		throwUSBException(env, "Unable to refresh the USB device", error);
		return -1;
	}
	return info.state;
}

JNIEXPORT void JNICALL Java_com_calrolia_usb_USBDevice_shareImpl(JNIEnv *env, jobject self)
{
	checkError(env, usbsrv_share(getHandle(env, self, "hDevice")), "Unable to share the USB device");
}

JNIEXPORT void JNICALL Java_com_calrolia_usb_USBDevice_unshareImpl(JNIEnv *env, jobject self)
{
	checkError(env, usbsrv_unshare(getHandle(env, self, "hDevice")), "Unable to unshare the USB device");
}

JNIEXPORT void JNICALL Java_com_calrolia_usb_USBDevice_connectClientImpl(JNIEnv *env, jobject self, jint hClient)
{
	checkError(env, usbsrv_connect_client(getHandle(env, self, "hDevice"), hClient), "Unable to connect the USB device to the client");
}

JNIEXPORT void JNICALL Java_com_calrolia_usb_USBDevice_connectServerImpl(JNIEnv *env, jobject self, jint hServer)
{
	checkError(env, usbsrv_connect_server(getHandle(env, self, "hDevice"), hServer), "Unable to connect the USB device to the server");
}

JNIEXPORT void JNICALL Java_com_calrolia_usb_USBDevice_disconnectImpl(JNIEnv *env, jobject self)
{
	checkError(env, usbsrv_disconnect(getHandle(env, self, "hDevice")), "Unable to disconnect the USB device");
}

/* USBCallbackClient */

JNIEXPORT jint JNICALL Java_com_calrolia_usb_USBCallbackClient_refreshStatus(JNIEnv *env, jobject self)
{
	char hostname[256];
	int port, state;
	int error = usbsrv_client_info(getHandle(env, self, "hClient"), hostname, sizeof(hostname), &port, &state);
	if (error != 0)
	{
		throwUSBException(env, "Unable to refresh the USB callback client", error);
		return -1;
	}
	return state;
}

JNIEXPORT jobject JNICALL Java_com_calrolia_usb_USBCallbackClient_getCallbackClient(JNIEnv *env, jclass cls, jstring hostname, jint port)
{
	int hClient;
	const char *host = (*env)->GetStringUTFChars(env, hostname, NULL);
	int error = usbsrv_client_open(host, port, &hClient);
	(*env)->ReleaseStringUTFChars(env, hostname, host);
	if (error != 0)
	{
		throwUSBException(env, "Unable to open the USB callback client", error);
		return NULL;
	}
	return callbackClient(env, hClient);
}

JNIEXPORT jobjectArray JNICALL Java_com_calrolia_usb_USBCallbackClient_getCallbackClients(JNIEnv *env, jclass cls)
{
	int handles[MAX_HANDLES], count;
	int error = usbsrv_clients(handles, MAX_HANDLES, &count);
	if (error != 0)
	{
		throwUSBException(env, "Unable to list the USB callback clients", error);
		return NULL;
	}
	jobjectArray result = (*env)->NewObjectArray(env, count, cls, NULL);
	for (int i = 0; i < count && !(*env)->ExceptionCheck(env); i++)
	{
		(*env)->SetObjectArrayElement(env, result, i, callbackClient(env, handles[i]));
	}
	return result;
}
