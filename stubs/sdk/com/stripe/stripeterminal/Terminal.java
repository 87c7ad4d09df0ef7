/*
 * Stand-in for the Stripe Terminal SDK's Terminal: no Stripe servers and no card reader.
 * Discovery finds one simulated reader of the configuration's family; connecting asks the app's
 * ConnectionTokenProvider for a connection token and fails without one; a simulated card is
 * presented CARD_DELAY_MS (property stripe.cardDelayMs, default 1500) after collection starts; the
 * payments API declines its confirmation with the decline code in property stripe.declineCode, if set.
 * Results arrive on a background thread, as the SDK's do.
 */
package com.stripe.stripeterminal;

import android.content.Context;
import com.stripe.stripeterminal.external.callable.Callback;
import com.stripe.stripeterminal.external.callable.Cancelable;
import com.stripe.stripeterminal.external.callable.ConnectionTokenCallback;
import com.stripe.stripeterminal.external.callable.ConnectionTokenProvider;
import com.stripe.stripeterminal.external.callable.DiscoveryListener;
import com.stripe.stripeterminal.external.callable.PaymentIntentCallback;
import com.stripe.stripeterminal.external.callable.ReaderCallback;
import com.stripe.stripeterminal.external.callable.TerminalListener;
import com.stripe.stripeterminal.external.models.ApiError;
import com.stripe.stripeterminal.external.models.ConnectionConfiguration;
import com.stripe.stripeterminal.external.models.ConnectionTokenException;
import com.stripe.stripeterminal.external.models.DeviceType;
import com.stripe.stripeterminal.external.models.DiscoveryConfiguration;
import com.stripe.stripeterminal.external.models.PaymentIntent;
import com.stripe.stripeterminal.external.models.Reader;
import com.stripe.stripeterminal.external.models.TerminalErrorCode;
import com.stripe.stripeterminal.external.models.TerminalException;
import com.stripe.stripeterminal.log.LogLevel;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Terminal {
    private static final long CARD_DELAY_MS = Long.getLong("stripe.cardDelayMs", 1500);
    private static final Pattern CLIENT_SECRET = Pattern.compile("(pi_[A-Za-z0-9]+)_secret_[A-Za-z0-9]+");
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "terminal-standin");
        thread.setDaemon(true);
        return thread;
    });
    private static volatile Terminal instance;

    private final ConnectionTokenProvider tokenProvider;
    private volatile Reader connectedReader;

    private Terminal(ConnectionTokenProvider tokenProvider) {
        this.tokenProvider = tokenProvider;
    }

    public static synchronized void initTerminal(Context context, LogLevel logLevel,
                                                 ConnectionTokenProvider tokenProvider, TerminalListener listener) {
        if (instance != null) {
            throw new IllegalStateException("Terminal is already initialized");
        }
        instance = new Terminal(tokenProvider);
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    public static Terminal getInstance() {
        Terminal terminal = instance;
        if (terminal == null) {
            throw new IllegalStateException("initTerminal must be called before getInstance");
        }
        return terminal;
    }

    public Reader getConnectedReader() {
        return connectedReader;
    }

    /**
     * One simulated reader is reported after 300 ms and discovery then completes at once, with no
     * real scan, while the SDK keeps a Bluetooth scan running until it times out or is canceled; a
     * cancel that comes first gets CANCELED instead.
     */
    public Cancelable discoverReaders(DiscoveryConfiguration config, DiscoveryListener listener, Callback callback) {
        Reader reader;
        if (config instanceof DiscoveryConfiguration.TapToPayDiscoveryConfiguration) {
            reader = new Reader(DeviceType.TAP_TO_PAY_DEVICE, "TTP-SIM-0001");
        } else if (config instanceof DiscoveryConfiguration.HandoffDiscoveryConfiguration) {
            reader = new Reader(DeviceType.STRIPE_S700, "S700-SIM-0001");
        } else {
            reader = new Reader(DeviceType.WISEPAD_3, "WP3-SIM-0001");
        }
        Operation discovery = new Operation(() -> callback.onFailure(canceled("Discovery canceled")));
        worker.schedule(() -> {
            if (!discovery.isCompleted()) {
                listener.onUpdateDiscoveredReaders(Collections.singletonList(reader));
                if (discovery.complete()) {
                    callback.onSuccess();
                }
            }
        }, 300, TimeUnit.MILLISECONDS);
        return discovery;
    }

    public void connectReader(Reader reader, ConnectionConfiguration config, ReaderCallback callback) {
        worker.execute(() -> {
            if (connectedReader != null) {
                callback.onFailure(new TerminalException(TerminalErrorCode.ALREADY_CONNECTED_TO_READER,
                        "Already connected to " + connectedReader));
                return;
            }
            String problem = configurationProblem(reader, config);
            if (problem != null) {
                callback.onFailure(new TerminalException(TerminalErrorCode.INVALID_REQUIRED_PARAMETER, problem));
                return;
            }
            AtomicBoolean answered = new AtomicBoolean();
            tokenProvider.fetchConnectionToken(new ConnectionTokenCallback() {
                @Override
                public void onSuccess(String token) {
                    if (!answered.compareAndSet(false, true)) return;
                    // Only the pst_ prefix is checked and the token is never sent to Stripe, so
                    // any string with that prefix lets the reader connect.
                    if (token == null || !token.startsWith("pst_")) {
                        worker.execute(() -> callback.onFailure(new TerminalException(
                                TerminalErrorCode.CONNECTION_TOKEN_PROVIDER_ERROR, "Not a connection token: " + token)));
                    } else if (config instanceof ConnectionConfiguration.BluetoothConnectionConfiguration) {
                        worker.execute(() -> installUpdate(reader,
                                (ConnectionConfiguration.BluetoothConnectionConfiguration) config, callback, 0));
                    } else {
                        worker.execute(() -> connected(reader, callback));
                    }
                }

                @Override
                public void onFailure(ConnectionTokenException e) {
                    if (!answered.compareAndSet(false, true)) return;
                    worker.execute(() -> callback.onFailure(new TerminalException(
                            TerminalErrorCode.CONNECTION_TOKEN_PROVIDER_ERROR, "No connection token", e)));
                }
            });
        });
    }

    public void disconnectReader(Callback callback) {
        worker.execute(() -> {
            if (connectedReader == null) {
                callback.onFailure(notConnected());
            } else {
                connectedReader = null;
                callback.onSuccess();
            }
        });
    }

    /**
     * The id is cut from the client secret's text without asking Stripe, and the status is always
     * requires_payment_method; e.g. pi_123_secret_abc gives pi_123.
     */
    public void retrievePaymentIntent(String clientSecret, PaymentIntentCallback callback) {
        worker.schedule(() -> {
            Matcher matcher = CLIENT_SECRET.matcher(clientSecret == null ? "" : clientSecret);
            if (matcher.matches()) {
                callback.onSuccess(new PaymentIntent(matcher.group(1), "requires_payment_method"));
            } else {
                callback.onFailure(new TerminalException(TerminalErrorCode.INVALID_CLIENT_SECRET,
                        "Not a payment intent client secret"));
            }
        }, 200, TimeUnit.MILLISECONDS);
    }

    public Cancelable collectPaymentMethod(PaymentIntent paymentIntent, PaymentIntentCallback callback) {
        Operation collection = new Operation(() -> callback.onFailure(canceled("Payment method collection canceled")));
        if (connectedReader == null) {
            worker.execute(() -> {
                if (collection.complete()) callback.onFailure(notConnected());
            });
            return collection;
        }
        worker.schedule(() -> {
            if (collection.complete()) {
                callback.onSuccess(new PaymentIntent(paymentIntent.getId(), "requires_confirmation"));
            }
        }, CARD_DELAY_MS, TimeUnit.MILLISECONDS);
        return collection;
    }

    public void confirmPaymentIntent(PaymentIntent paymentIntent, PaymentIntentCallback callback) {
        // The decline code is read when confirmation is asked for, not when it answers; neither
        // the intent's status nor a connected reader is checked, whereas the SDK confirms only an
        // intent whose payment method was collected.
        String declineCode = System.getProperty("stripe.declineCode");
        worker.schedule(() -> {
            if (declineCode == null || declineCode.isEmpty()) {
                callback.onSuccess(new PaymentIntent(paymentIntent.getId(), "succeeded"));
            } else {
                callback.onFailure(new TerminalException(TerminalErrorCode.DECLINED_BY_STRIPE_API,
                        "Card declined: " + declineCode, new ApiError("card_declined", declineCode)));
            }
        }, 200, TimeUnit.MILLISECONDS);
    }

    private static String configurationProblem(Reader reader, ConnectionConfiguration config) {
        DeviceType type = reader.getDeviceType();
        String locationId;
        boolean matches;
        if (config instanceof ConnectionConfiguration.TapToPayConnectionConfiguration) {
            matches = type == DeviceType.TAP_TO_PAY_DEVICE;
            locationId = ((ConnectionConfiguration.TapToPayConnectionConfiguration) config).locationId;
        } else if (config instanceof ConnectionConfiguration.BluetoothConnectionConfiguration) {
            matches = type == DeviceType.WISEPAD_3 || type == DeviceType.WISEPAD_3S;
            locationId = ((ConnectionConfiguration.BluetoothConnectionConfiguration) config).locationId;
        } else {
            matches = type.name().startsWith("STRIPE_");
            locationId = "handoff readers need none";
        }
        if (!matches) return config.getClass().getSimpleName() + " cannot connect " + reader;
        if (locationId == null || locationId.isEmpty()) return "A location id is required";
        return null;
    }

    // A Bluetooth reader installs a software update while connecting; its progress goes to the listener.
    private void installUpdate(Reader reader, ConnectionConfiguration.BluetoothConnectionConfiguration config,
                               ReaderCallback callback, int step) {
        // Every Bluetooth connect here goes through an update of five progress reports (0, 0.25,
        // 0.5, 0.75, 1) 150 ms apart, while the SDK installs an update only when the reader needs
        // one.
        if (config.updateListener != null) config.updateListener.onUpdateProgress(step / 4f);
        if (step < 4) {
            worker.schedule(() -> installUpdate(reader, config, callback, step + 1), 150, TimeUnit.MILLISECONDS);
        } else {
            connected(reader, callback);
        }
    }

    private void connected(Reader reader, ReaderCallback callback) {
        if (connectedReader != null) {
            callback.onFailure(new TerminalException(TerminalErrorCode.ALREADY_CONNECTED_TO_READER,
                    "Already connected to " + connectedReader));
            return;
        }
        connectedReader = reader;
        callback.onSuccess(reader);
    }

    private static TerminalException canceled(String message) {
        return new TerminalException(TerminalErrorCode.CANCELED, message);
    }

    private static TerminalException notConnected() {
        return new TerminalException(TerminalErrorCode.NOT_CONNECTED_TO_READER, "No reader is connected");
    }

    /** A pending operation: whichever comes first, its own end or a cancel, completes it. */
    private static final class Operation implements Cancelable {
        private final AtomicBoolean completed = new AtomicBoolean();
        private final Runnable onCanceled;

        Operation(Runnable onCanceled) {
            this.onCanceled = onCanceled;
        }

        boolean complete() {
            return completed.compareAndSet(false, true);
        }

        @Override
        public boolean isCompleted() {
            return completed.get();
        }

        @Override
        public void cancel(Callback callback) {
            worker.execute(() -> {
                if (complete()) {
                    onCanceled.run();
                    callback.onSuccess();
                } else {
                    callback.onFailure(new TerminalException(TerminalErrorCode.CANCEL_FAILED,
                            "The operation has already completed"));
                }
            });
        }
    }
}
