/*
 * Wraps the Stripe Terminal SDK behind one shared instance from getInstance: it initialises the
 * Terminal once, connects a reader of the requested ReaderType, runs a card payment and lets
 * callers cancel collection or discovery. init must run first, because findReader calls
 * Terminal.getInstance() without checking initialisation, while payWithLocalTerminal checks it
 * itself. findReader reuses a connected reader of the same kind, disconnects and retries for
 * another kind, or discovers readers and passes the first one to a per-type connect helper.
 * payWithLocalTerminal retrieves, collects and confirms a PaymentIntent in nested callbacks and
 * turns each outcome into one status string. The two Cancelable fields keep the latest collect and
 * discovery operations so the cancel methods can stop them.
 */
package it.alsanor.qromo.stripe

import android.content.Context
import android.util.Log
import com.stripe.stripeterminal.Terminal
import com.stripe.stripeterminal.external.callable.Callback
import com.stripe.stripeterminal.external.callable.Cancelable
import com.stripe.stripeterminal.external.callable.ConnectionTokenProvider
import com.stripe.stripeterminal.external.callable.DiscoveryListener
import com.stripe.stripeterminal.external.callable.PaymentIntentCallback
import com.stripe.stripeterminal.external.callable.TerminalListener
import com.stripe.stripeterminal.external.models.DeviceType
import com.stripe.stripeterminal.external.models.DiscoveryConfiguration
import com.stripe.stripeterminal.external.models.PaymentIntent
import com.stripe.stripeterminal.external.models.Reader
import com.stripe.stripeterminal.external.models.TerminalErrorCode
import com.stripe.stripeterminal.external.models.TerminalException
import com.stripe.stripeterminal.log.LogLevel

class StripeHelper {

    /**
     * Set only by collectPaymentMethod in payWithLocalTerminal and replaced by each payment, so
     * cancelAction reaches only the latest collect.
     */
    private var cancelableAction: Cancelable? = null
    /**
     * Replaced by each discovery findReader starts; cancelDiscovery stops only the latest one.
     */
    private var discoveryCancelable: Cancelable? = null

    /**
     * Later calls see isInitialized and do nothing, so the log level, token provider and listener
     * of the first call stay in effect.
     */
    fun init(context: Context) {
        if (!Terminal.isInitialized()) {

            val logLevel : LogLevel = LogLevel.NONE
            val tokenProvider : ConnectionTokenProvider= StripeConnectionTokenProvider()

            // Overrides nothing, so every terminal event falls to the interface's default
            // handlers.
            val listener : TerminalListener = object : TerminalListener {

            }

            Terminal.initTerminal(context,logLevel,tokenProvider,listener);

        }
    }

    /**
     * Delivers a connected Reader, or null when disconnecting or discovery fails. A discovery that
     * never reports a non-empty list never calls callback from here.
     */
    fun findReader(liveMode: Boolean, locationId: String, type: ReaderType, callback: (Reader?) -> Unit, progressCallback: (Float) -> Unit) {


        if (Terminal.getInstance().connectedReader != null) {

            val connectedReader: Reader = Terminal.getInstance().connectedReader!!

            // For example, a STRIPE_S710 counts as S700 and a WISEPAD_3S as BLUETOOTH; any device
            // type not listed counts as TAP_ON_PHONE.
            val connectedReaderType : ReaderType = when (connectedReader.deviceType) {

                DeviceType.WISEPAD_3,
                DeviceType.WISEPAD_3S -> ReaderType.BLUETOOTH

                DeviceType.STRIPE_S700,
                DeviceType.STRIPE_S700_DEVKIT,
                DeviceType.STRIPE_S710,
                DeviceType.STRIPE_S710_DEVKIT,
                DeviceType.STRIPE_T600,
                DeviceType.STRIPE_T600_DEVKIT -> ReaderType.S700

                else -> ReaderType.TAP_ON_PHONE
            }

            // Same kind as requested: it is reused without discovery, e.g. asking for BLUETOOTH
            // while a WISEPAD_3 is connected returns that reader at once.
            if (connectedReaderType == type) {

                callback.invoke(Terminal.getInstance().connectedReader)

            } else {

                // A reader of another type is connected: disconnect it and search again
                Terminal.getInstance().disconnectReader(object: Callback {
                    override fun onSuccess() {
                        Log.d("StripeHelper",  "disconnectReader onSuccess");
                        // On retry connectedReader is null, so the call takes the discovery branch
                        // instead of looping.
                        findReader(liveMode, locationId, type, callback, progressCallback)
                    }

                    override fun onFailure(e: TerminalException) {
                        e.printStackTrace()
                        // The caller gets null and no discovery is started.
                        callback.invoke(null)
                    }
                })

            }


        } else {

            Log.d("StripeHelper", "findReader: $locationId");

            // Tap to Pay is simulated when liveMode is false, while Bluetooth discovery is built
            // with simulation off whatever liveMode is; BLUETOOTH is the only value reaching else.
            val discoveryConfig: DiscoveryConfiguration = when (type) {
            ReaderType.TAP_ON_PHONE -> DiscoveryConfiguration.TapToPayDiscoveryConfiguration(!liveMode)
            ReaderType.S700 -> DiscoveryConfiguration.HandoffDiscoveryConfiguration()
            else -> DiscoveryConfiguration.BluetoothDiscoveryConfiguration(10, false)
            }


            // Stored so cancelDiscovery can stop this search.
            discoveryCancelable = Terminal.getInstance().discoverReaders(discoveryConfig, object : DiscoveryListener {

                override fun onUpdateDiscoveredReaders(readers: List<Reader>) {

                    Log.d("StripeHelper", "onDiscoverReaders: $readers");

                    // Only the first reader of a non-empty list is used; empty updates are
                    // ignored.
                    if (readers.isNotEmpty()) {

                        if (type == ReaderType.TAP_ON_PHONE) {

                            // Connecting and calling callback are left to the per-type helper;
                            // only the Tap to Pay and Bluetooth helpers get locationId, and only
                            // Bluetooth gets progressCallback.
                            StripeHelperTapPhone.connectTapPhoneReader(readers[0], locationId, callback);

                        } else if (type == ReaderType.S700) {

                            StripeHelperS700.connectS700Reader(readers[0], callback)

                        } else {

                            StripeHelperBluetooth.connectBluetoothReader(readers[0], locationId, callback, progressCallback)

                        }

                    }
                }

                }, object : Callback {

                // Reports nothing to callback; the reader comes through the connect helper
                // instead.
                override fun onSuccess() {
                    Log.d("StripeHelper", "onSuccess")
                }

                // Any discovery error ends with callback receiving null.
                override fun onFailure(e: TerminalException) {
                    e.printStackTrace()
                    callback.invoke(null)
                }

                })


            }

        }



        /**
         * Pays an existing PaymentIntent identified by clientSecret and reports the result as a
         * status string: success, nfc_connection, connection, payment_intent,
         * collect_payment_method, canceled, requires_pin or process_payment.
         */
        fun payWithLocalTerminal(clientSecret: String, callback: (String) -> Unit) {

                    // Both guards report nfc_connection, so the caller cannot tell a missing
                    // Terminal from a missing reader; this check must come first because the next
                    // one calls getInstance.
                    if (!Terminal.isInitialized()) {
                        Log.d("StripeHelper", "Terminal is not initialized");
                        callback.invoke("nfc_connection");
                        return;
                    }

                    if (Terminal.getInstance().connectedReader == null) {
                        Log.d("StripeHelper", "Reader is not connected");
                        callback.invoke("nfc_connection");
                        return;
                    }


                    Terminal.getInstance().retrievePaymentIntent(clientSecret, object: PaymentIntentCallback {
                        override fun onSuccess(paymentIntent: PaymentIntent) {
                            Log.d("StripeHelper", "createPaymentIntent onSuccess: $paymentIntent");

                            // Only this collect step is stored for cancelAction; retrieve and
                            // confirm cannot be cancelled here.
                            cancelableAction = Terminal.getInstance().collectPaymentMethod(paymentIntent, object: PaymentIntentCallback {

                                override fun onSuccess(paymentIntent: PaymentIntent) {
                                    Log.d("StripeHelper", "paymentIntent onSuccess: $paymentIntent");


                                    // Confirm starts only after collection succeeds and uses the
                                    // intent that collect returned.
                                    Terminal.getInstance().confirmPaymentIntent(paymentIntent, object: PaymentIntentCallback {

                                        override fun onSuccess(paymentIntent: PaymentIntent) {
                                            Log.d("StripeHelper", "processPayment onSuccess: $paymentIntent");

                                            callback.invoke("success");
                                        }

                                        override fun onFailure(e: TerminalException) {
                                            Log.d("StripeHelper", "processPayment onFailure: $e -> ${e.errorCode} -> ${e.apiError?.code}");

                                            // A Stripe API decline with declineCode
                                            // offline_pin_required or
                                            // online_or_offline_pin_required maps to requires_pin;
                                            // any other decline maps to process_payment.
                                            if (e.errorCode == TerminalErrorCode.DECLINED_BY_STRIPE_API) {

                                                if (e.apiError?.declineCode == "offline_pin_required" || e.apiError?.declineCode == "online_or_offline_pin_required") {

                                                    callback.invoke("requires_pin")

                                                } else {

                                                    callback.invoke("process_payment");

                                                }

                                            } else if (e.errorCode == TerminalErrorCode.STRIPE_API_CONNECTION_ERROR) {

                                                // A network failure during confirm maps to
                                                // connection; every remaining error falls to
                                                // process_payment below.
                                                callback.invoke("connection")

                                            } else {

                                                callback.invoke("process_payment");

                                            }

                                        }

                                    })
                                }

                                override fun onFailure(e: TerminalException) {
                                    Log.d("StripeHelper", "paymentIntent onFailure: $e -> ${e.errorCode}");

                                    // CANCELED maps to canceled and
                                    // ONLINE_PIN_NOT_SUPPORTED_OFFLINE to requires_pin; every
                                    // other collect error becomes collect_payment_method.
                                    if (e.errorCode == TerminalErrorCode.CANCELED) {

                                        callback.invoke("canceled")

                                    } else if (e.errorCode == TerminalErrorCode.ONLINE_PIN_NOT_SUPPORTED_OFFLINE) {

                                        callback.invoke("requires_pin")

                                    } else {

                                        callback.invoke("collect_payment_method");

                                    }

                                }

                            });

                        }

                        override fun onFailure(e: TerminalException) {
                            Log.d("StripeHelper", "createPaymentIntent onFailure: $e -> ${e.errorCode}");

                            // Failures to retrieve the intent split into network trouble, reported
                            // as connection, and everything else, reported as payment_intent.
                            if (e.errorCode == TerminalErrorCode.STRIPE_API_CONNECTION_ERROR) {
                                callback.invoke("connection");
                            } else {
                                callback.invoke("payment_intent");
                            }

                        }

                    });

                }


        /**
         * Created with the class, so every getInstance caller shares the same Cancelable fields;
         * the constructor stays public, and a separately built instance keeps its own fields.
         */
        companion object {

                private val helper = StripeHelper();

                fun getInstance() : StripeHelper {
                   return helper;
                }

            }

        /**
         * Acts only while the latest collect is still running; before any payment or after
         * completion it just logs. The cancel result is only logged here, so the payment's caller
         * hears back through that payment's own callbacks.
         */
        fun cancelAction() {

            Log.d("StripeHelper", "cancelAction: $cancelableAction")

            if (cancelableAction != null && !cancelableAction!!.isCompleted) {
                cancelableAction?.cancel(object: Callback {

                    override fun onSuccess() {
                        Log.d("StripeHelper", "cancelAction onSuccess")
                    }

                    override fun onFailure(e: TerminalException) {
                        e.printStackTrace()
                    }
                })
            } else {
                Log.d("StripeHelper", "cancelAction: cancelableAction is null or completed")
            }

        }

        /**
         * Same pattern for the discovery started by findReader; a failed cancel is logged with its
         * error code only.
         */
        fun cancelDiscovery() {
            if (discoveryCancelable != null && !discoveryCancelable!!.isCompleted) {
                discoveryCancelable?.cancel(object : Callback {
                    override fun onSuccess() {
                        Log.d("StripeHelper", "cancelDiscovery onSuccess")
                    }

                    override fun onFailure(e: TerminalException) {
                        Log.e("StripeHelper", "cancelDiscovery onFailure: ${e.errorCode}")
                    }
                })
            } else {
                Log.d("StripeHelper", "cancelDiscovery: no active discovery to cancel or already completed")
            }
        }


}
