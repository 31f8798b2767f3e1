<?php
/**
 * Plugin Name: Dradania push registration (stand-in)
 * Description: A stand-in for the site's push registration service, which can't be had here.
 *
 * A stand-in for the site's push registration service, which can't be had on this machine,
 * written from the app's calls (PushRegistrationService). Installed as a must-use plugin by
 * scripts/local-site.sh. It keeps what each device token sent in the option
 * dradania_push_registrations and lists it back; it sends no notifications.
 *
 * POST wp-json/dradania/v1/push/register       {token, platform, environment, locale, appVersion, categories, categoriesAll}
 * POST wp-json/dradania/v1/push/subscriptions  {token, categories, categoriesAll}
 * GET  wp-json/dradania/v1/push/registrations  what is stored, one entry per token
 */

const DRADANIA_PUSH_OPTION = 'dradania_push_registrations';

add_action('rest_api_init', function () {
    $string = ['type' => 'string', 'required' => true];
    $subscription = [
        'token' => ['type' => 'string', 'required' => true, 'minLength' => 1],
        'categories' => ['type' => 'array', 'items' => ['type' => 'integer'], 'required' => true],
        'categoriesAll' => ['type' => 'boolean', 'required' => true],
    ];
    $registration = $subscription + [
        'platform' => $string,
        'environment' => $string,
        'locale' => $string,
        'appVersion' => $string,
    ];

    register_rest_route('dradania/v1', '/push/register', [
        'methods' => 'POST',
        'args' => $registration,
        'permission_callback' => '__return_true',
        'callback' => function (WP_REST_Request $request) use ($registration) {
            return dradania_push_store($request, array_keys($registration));
        },
    ]);
    register_rest_route('dradania/v1', '/push/subscriptions', [
        'methods' => 'POST',
        'args' => $subscription,
        'permission_callback' => '__return_true',
        'callback' => function (WP_REST_Request $request) use ($subscription) {
            return dradania_push_store($request, array_keys($subscription));
        },
    ]);
    register_rest_route('dradania/v1', '/push/registrations', [
        'methods' => 'GET',
        'permission_callback' => '__return_true',
        'callback' => function () {
            return array_values(get_option(DRADANIA_PUSH_OPTION, []));
        },
    ]);
});

// Merges the given fields into the token's entry and answers with the entry.
function dradania_push_store(WP_REST_Request $request, array $keys) {
    $token = $request->get_param('token');
    $all = get_option(DRADANIA_PUSH_OPTION, []);
    $entry = $all[$token] ?? [];
    foreach ($keys as $key) {
        $entry[$key] = $request->get_param($key);
    }
    $entry['updatedAt'] = gmdate('c');
    $all[$token] = $entry;
    update_option(DRADANIA_PUSH_OPTION, $all, false);
    return ['ok' => true, 'registration' => $entry];
}
